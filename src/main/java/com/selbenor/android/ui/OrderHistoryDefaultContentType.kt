package com.selbenor.android.ui

import com.selbenor.android.billing.OrderHistoryItem

// Every order shares the same (null) content type.
internal val OrderHistoryDefaultContentType: (OrderHistoryItem) -> Any? = { _ ->
    null
}
