/*
 * Signals a photo whose pixel count is beyond what the app imports, as an IOException with no
 * message.
 */
package com.selbenor.android.platform

import java.io.IOException

class PhotoTooLarge : IOException()
