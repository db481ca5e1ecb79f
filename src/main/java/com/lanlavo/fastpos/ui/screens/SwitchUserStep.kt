/*
 * Two enum constants naming the stages of switching the user.
 */
package com.lanlavo.fastpos.ui.screens

enum class SwitchUserStep { SELECT_USER, ENTER_CREDENTIAL }
