package com.velmebex.activities

import android.os.Bundle
import android.os.StrictMode

import androidx.appcompat.app.AppCompatActivity

import com.velmebex.R
import com.velmebex.utils.config.KoinApplicationGlobalContext
import com.velmebex.utils.config.networkingModule
import com.velmebex.utils.config.provider
import com.velmebex.utils.config.useCasesModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // startKoin runs only when no app is stored, so a recreated activity does not start Koin a
        // second time.
        if (KoinApplicationGlobalContext.getOrNull() == null)
            KoinApplicationGlobalContext.start(startKoin {
                androidContext(this@MainActivity)
                modules(listOf(useCasesModule, provider, networkingModule))
            })

        // The start graph's fragments use Koin as they are created, so the layout comes after it.
        setContentView(R.layout.activity_main)
    }
}
