/*
 * Shows one web page, such as the privacy policy, under a toolbar holding its title and a back
 * arrow. The page address and title come in the launching intent built by start.
 */
package com.example.androidemptyproject.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = intent.getStringExtra(EXTRA_TITLE)
            setNavigationOnClickListener { finish() }
        }
        val web = WebView(this)
        // Keeps redirects and links inside this screen instead of handing them to a browser.
        web.webViewClient = WebViewClient()
        findViewById<ViewGroup>(R.id.content).addView(
            web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        web.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
