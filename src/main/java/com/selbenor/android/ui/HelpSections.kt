/*
 * The texts of the help pages that settings and the privacy gate open, as heading and body pairs
 * keyed by the page title. A body may hold several paragraphs separated by "\n"; each heading and
 * paragraph is a source text for L. An unknown title gives no sections.
 */
package com.selbenor.android.ui

fun helpSections(title: String): List<Pair<String, String>> = when (title) {
    "使用说明" -> listOf(
        "拍摄" to "点击“+”新建记录，选择要拍的角度，按参考框拍摄或从相册导入。\n同一角度尽量保持相同的距离、光线和姿势，便于之后对比。",
        "记录与标签" to "每条记录可以填写备注、当前牙套和观察标签。\n在记录页按日历、时间线或网格回看。",
        "对比" to "在对比页选择同一角度的两张照片，并排或上下查看变化。",
        "仍需帮助" to "如果还有问题，欢迎通过邮件联系我们。",
    )
    "隐私政策" -> listOf(
        "我们处理的信息" to "照片、记录、提醒与复诊费用只保存在本机，不会上传服务器或参与分析。\n只有在你主动开启相机或选择相册照片时，才会申请对应权限。",
        "账号与付款" to "登录和购买牙记 Pro 时，会处理你的邮箱、账号标识和订单信息。\n微信支付的信息处理见：https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8",
        "你的权利" to "你可以随时导出或清除本机数据，也可以在账号页面删除账号。",
        "联系我们" to "对隐私政策有任何疑问，请通过邮件联系我们。",
    )
    "医学边界与重要声明" -> listOf(
        "不是医疗器械" to "牙记用于记录和整理正畸过程，不提供诊断或治疗建议。",
        "以医生意见为准" to "佩戴时长、换牙套时间和复诊安排请遵从你的正畸医生。\n出现疼痛、破损或其他异常时，请及时联系医生。",
    )
    else -> emptyList()
}
