/*
 * Each settings section carries search keywords, and matches decides whether that section stays
 * visible for a query typed into settings search.
 */
package com.selbenor.android.ui

/**
 * Keywords may repeat across sections: "照片" is in Photos and Storage, and "版本" is in About and
 * Update. One query can therefore match several sections.
 */
enum class SettingsSearchSection(vararg val keywords: String) {
    Campaign("活动", "12 月小红书分享活动", "十二月，用牙记留下每一点变化", "牙记十二月记录", "兑换活动奖励", "奖励", "小红书"),
    Language("语言", "跟随系统", "简体中文", "繁體中文", "English", "Español", "日本語", "한국어"),
    Display("显示", "外观", "亮色", "暗色", "欢迎动画"),
    Pro("牙记 Pro", "会员", "账号", "登录", "选择 Pro 方案"),
    Subscriptions("我的订阅", "我的订单", "付款", "支付", "到期", "续费", "活动奖励记录"),
    Treatment("治疗计划", "牙套类型", "固定牙套", "隐形牙套", "修改计划", "每日摘下时长上限"),
    Photos("照片", "相册", "保存后自动存入相册"),
    RemovalTimer("摘戴计时", "计时模式", "正计时", "倒计时", "倒计时时长", "单次摘下提醒"),
    Reminders("提醒", "记录提醒", "频率", "时间", "星期", "通知权限", "复诊管理", "到时提醒", "提前提醒", "提醒声音"),
    Storage("数据与存储", "备份与恢复", "导入", "导出", "照片", "清除所有记录数据"),
    Help("帮助与反馈", "使用说明", "反馈与建议"),
    Privacy("隐私与医学边界", "隐私政策", "医学边界与重要声明"),
    Rating("评价牙记", "评分", "应用商店"),
    About("关于", "产品", "版本", "数据位置"),
    Update("应用更新", "检查更新", "版本", "下载");

    /**
     * A blank or whitespace-only query matches every section. Otherwise each keyword is tested by
     * case-insensitive substring, both as written and as returned by L, so "eng" matches Language
     * through "English".
     */
    fun matches(query: String): Boolean {
        val normalized = query.trim()
        if (normalized.isEmpty()) return true
        return keywords.any { keyword ->
            keyword.contains(normalized, ignoreCase = true) ||
                L(keyword).contains(normalized, ignoreCase = true)
        }
    }

    companion object {
        /**
         * Lists Storage, Help, Privacy, Rating and About, in that fixed order.
         */
        val extras = listOf(Storage, Help, Privacy, Rating, About)
    }
}
