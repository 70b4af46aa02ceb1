/*
 * The three states the field moves through: entry, error, verified.
 */
package com.selbenor.android.ui.morphotp

enum class Phase { Idle, Error, Success }
