/*
 * Signals an unusable photo as an IOException with no message.
 */
package com.selbenor.android.platform

import java.io.IOException

class InvalidPhoto : IOException()
