/*
 * Shows one screen with the activity_demo_kotlin layout and adds no further behavior.
 */
package com.zenbelix.buyume

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DemoKotlin : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo_kotlin)

    }
}
