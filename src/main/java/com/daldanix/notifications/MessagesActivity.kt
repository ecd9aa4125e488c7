/*
 * Lists the user's messages and lets them be opened, deleted, marked read or unread, or all marked
 * read after a confirmation. The adapter's list is the working copy, and server callbacks change
 * it. After each change onMessagesChanged copies the list into the cached login data, broadcasts
 * MESSAGE_RECIEVED and updates the unread badge. While the activity is in the foreground, a
 * receiver for the same broadcast adds cached messages that the list lacks.
 */
package com.daldanix.notifications

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldanix.base.ReturnBlock
import com.daldanix.beem.ArticleActivity
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.beem.commons.AppCache
import com.daldanix.beem.model.darkside.Message

class MessagesActivity : AbstractActivity(), MessagesAdapter.Delegate {
    private var adapter: MessagesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so the receiver only runs while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceived, IntentFilter("MESSAGE_RECIEVED"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceived)
    }

    // A pushed message is in LoginData but not yet in the list: it goes on top, newest first.
    private val messageReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val messages = adapter?.getMessages() ?: return
            // Matched by message_id. After this activity's own broadcast the cache already equals
            // the list, so nothing is new and the handler returns, which keeps the broadcast from
            // looping.
            val pushed = AppCache.getInstance().loginData?.messages?.filter { m -> messages.none { it.message_id == m.message_id } }
            if (pushed.isNullOrEmpty()) return
            // Example: if cached messages a and b are both new, the list becomes b, a, then the
            // old entries.
            messages.addAll(0, pushed.reversed())
            adapter?.notifyDataSetChanged()
            onMessagesChanged()
        }
    }

    //region Load Messages
    private fun loadMessages() {
        var messagesList = findViewById<RecyclerView>(R.id.messages_list)
        messagesList.layoutManager = LinearLayoutManager(applicationContext)

        // Starts with no messages; the list fills when the server call below succeeds and stays
        // empty on a null response.
        adapter = MessagesAdapter(null, this, applicationContext )
        messagesList.adapter = adapter

        getBeemServerApi().getMessages(object : ReturnBlock() {
            override fun success(response: Any?) {
                if (response == null)
                    return
                var messages = response as ArrayList<Message>

                // Reversed in place, so the list shows the server's order back to front.
                messages.reverse()

                adapter?.setMessages(messages)
                onMessagesChanged()
            }
        })
    }
    //endregion

    //region UI Clicks
    fun onTapClose(view: View?) {
        if (view == null) return
        finish()
    }
    //endregion

    //region MESSAGES Delegate
    override fun OnDeleteItem(message: Message) {
        // On success, the cache, broadcast and badge are refreshed from the adapter's current
        // list.
        getBeemServerApi().deactivateMessage(message.message_id, object : ReturnBlock() {
            override fun success(response: Any) {
                onMessagesChanged()
            }
        })
    }

    override fun OnMarkItem(message: Message) {
        // Toggles the state: 0 marks the message read, and any other value, null included, marks
        // it unread. The local flag changes only after the server call succeeds.
        if (message.read == 0L) {
            getBeemServerApi().setMessageRead(message.message_id!!, object : ReturnBlock() {
                override fun success(response: Any) {
                    message.read = 1
                    adapter?.notifyDataSetChanged()
                    onMessagesChanged()
                }
            })
        } else {
            getBeemServerApi().setMessageUnread(message.message_id!!, object : ReturnBlock() {
                override fun success(response: Any) {
                    message.read = 0
                    adapter?.notifyDataSetChanged()
                    onMessagesChanged()
                }
            })
        }
    }

    override fun OnTapItem(message: Message) {
        // Only an unread message is marked read; the article opens either way, without waiting for
        // that call.
        if (message.read != null && message.read == 0L) {
            getBeemServerApi().setMessageRead(message.message_id!!, object : ReturnBlock() {
                override fun success(response: Any) {
                    message.read = 1
                    adapter?.notifyDataSetChanged()
                    onMessagesChanged()
                }
            })
        }

        val article_id = message.article_id
        // Both 0 and null mean no linked article; the id goes to ArticleActivity as a string
        // extra.
        if (article_id != null &&  article_id != 0L) {
            val articleIntent = Intent(this, ArticleActivity::class.java)
            articleIntent.putExtra("ArticleId", "$article_id")
            startActivity(articleIntent)
        }
    }
    //endregion

    //region Mark All Read
    fun onTapReadAll(view: View?) {
        if (view == null) return
        val messages = adapter?.getMessages()
        if (messages != null) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.messages_alert_mark_all_as_read_alert_title)
                .setMessage(R.string.messages_alert_mark_all_as_read_alert_description)
                .setPositiveButton(R.string.messages_alert_mark_all_as_read_action_ok) { dialog, id ->
                    dialog.dismiss()
                    // readAll runs only on the positive button; cancel just closes the dialog.
                    readAll(messages)
                }
                .setNegativeButton(R.string.messages_alert_mark_all_as_read_action_cancel) { dialog, id ->
                    dialog.dismiss()
                }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun readAll(messages: ArrayList<Message>) {
        // Builds a bracketed, comma-separated list of unread ids and marks each of those messages
        // read locally before the request is sent. Example: ids 5, 6, 7 with read 0, 1, 0 give
        // [5,7]; with none unread the string is [].
        var message_ids = "["
        for (message in messages)
        {
            if(message.read == 0L) {
                // A comma goes before every id except the first, since until then the string holds
                // only the opening bracket.
                if (message_ids.length > 1)
                    message_ids = message_ids + ","
                message_ids += message.message_id.toString()
                message.read = 1
            }
        }
        message_ids += "]"
        getBeemServerApi().setMessagesRead(message_ids, object : ReturnBlock() {
            override fun success(response: Any) {
                adapter?.notifyDataSetChanged()
                onMessagesChanged()
            }
        })
    }
    //endregion

    //region Messages Changed
    private fun onMessagesChanged() {
        // Must run before the broadcast below, because the receiver compares against the cached
        // messages.
        AppCache.getInstance().loginData?.messages = adapter?.getMessages()?.toTypedArray()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("MESSAGE_RECIEVED"))

        // Counts messages whose read flag is exactly 0, so null counts as read. Example: flags 0,
        // 1, 0 show a badge of 2, and with no unread messages the badge is hidden.
        var count = 0
        for (message in adapter?.getMessages()!!) {
            if (message.read == 0L) {
                count++
            }
        }
        if (count > 0) {
            var message_badge = findViewById<TextView>(R.id.message_badge)
            message_badge.visibility = View.VISIBLE
            message_badge.text = "$count"
        } else {
            var message_badge = findViewById<TextView>(R.id.message_badge)
            message_badge.visibility = View.GONE
        }
    }
    //endregion
}
