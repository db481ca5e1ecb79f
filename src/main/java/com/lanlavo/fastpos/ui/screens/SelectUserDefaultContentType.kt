package com.lanlavo.fastpos.ui.screens

/** Default `contentType` for list items: always null. */
private val SelectUserDefaultContentType: (Any?) -> Any? = { _ -> null }
