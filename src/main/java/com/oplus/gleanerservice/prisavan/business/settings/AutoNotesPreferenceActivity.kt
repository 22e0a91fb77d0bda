/*
 * Shows one of two preference screens, chosen by the intent action. On creation, and on each new
 * intent, handleIntent sets the title and puts a new notes or bills fragment into the content
 * container. An unknown action is only logged.
 */
package com.oplus.gleanerservice.prisavan.business.settings

import android.app.ComponentCaller
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import eltario.AutoBillsPreferenceFragment
import eltario.AutoNotesPreferenceFragment
import com.coloros.commons.LogUtil
import com.coloros.commons.ui.BasePreferenceActivity
import com.oplus.gleanerservice.prisavan.R

class AutoNotesPreferenceActivity : BasePreferenceActivity() {

    companion object {
        private const val TAG = "AutoNotesPreferenceActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = this.intent
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home (up) button ends the activity rather than navigating to a parent, and
            // returning true consumes the event.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)
        // A running instance that receives a new intent switches its displayed fragment here
        // instead of being recreated.
        handleIntent(intent)
    }


    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "com.oplus.gleanerservice.action.AUTO_NOTES" -> {
                setTitle(R.string.support_auto_collect_app)
                // replace removes whatever fragment main_content holds, so repeated intents never
                // stack fragments; commit schedules the change instead of running it immediately.
                supportFragmentManager.beginTransaction().replace(com.coloros.commons.R.id.main_content, AutoNotesPreferenceFragment())
                    .commit()
            }

            "com.oplus.gleanerservice.action.AUTO_BILL_MEMORY" -> {
                setTitle(R.string.auto_payment_experience)
                supportFragmentManager.beginTransaction().replace(com.coloros.commons.R.id.main_content, AutoBillsPreferenceFragment())
                    .commit()
            }

            else -> {
                // No transaction runs here, so the current title and content are kept.
                LogUtil.logWarn(TAG, "action type wrong is：${intent.action}")
            }
        }

    }

}
