package com.velmebex.activities

import android.os.Bundle
import android.os.StrictMode

import androidx.appcompat.app.AppCompatActivity

import com.velmebex.R
import com.velmebex.utils.config.startAppKoin

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        startAppKoin(this)

        // The start graph's fragments use Koin as they are created, so the layout comes after it.
        setContentView(R.layout.activity_main)
    }
}
