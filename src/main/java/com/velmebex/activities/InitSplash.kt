package com.velmebex.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

// This splash only starts MainActivity and closes itself.
class InitSplash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back skips it.
        finish()
    }
}
