package com.soldatix.apps.wifianalyzer

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's main screen, which the paywall hands on to.
 */
class MainActivity : AppCompatActivity()
