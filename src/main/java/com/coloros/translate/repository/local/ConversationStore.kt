/*
 * Keeps translated conversations as rows of a single SQLite table and maps them to and from
 * Conversation objects. getAll reads every row ordered by _id, so rows come back in insertion
 * order. insert stores a row and writes the new row id into the object, and update and delete then
 * find that row by its id. The column order set in onCreate is the order getAll reads by index.
 */
package com.coloros.translate.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The dialogue history in a local SQLite database, oldest first.
 */
class ConversationStore(context: Context) : SQLiteOpenHelper(context, DATABASE, null, VERSION) {

    /**
     * The column order here fixes the cursor indexes 0 to 5 used in getAll. NOT NULL keeps the
     * getString calls from returning null.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_language TEXT NOT NULL, " +
                "from_text TEXT NOT NULL, to_language TEXT NOT NULL, to_text TEXT NOT NULL, is_left INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun getAll(): MutableList<Conversation> {
        val conversations = mutableListOf<Conversation>()
        // Passing null columns selects all six. The "_id" order makes the list oldest first, since
        // AUTOINCREMENT ids only grow.
        readableDatabase.query(TABLE, null, null, null, null, null, "_id").use { cursor ->
            while (cursor.moveToNext()) {
                conversations += Conversation().apply {
                    id = cursor.getLong(0)
                    fromLanguage = cursor.getString(1)
                    fromText = cursor.getString(2)
                    toLanguage = cursor.getString(3)
                    toText = cursor.getString(4)
                    // is_left is stored as 1 or 0 by values().
                    left = cursor.getInt(5) != 0
                }
            }
        }
        return conversations
    }

    /** Stores a new conversation and gives it its id. */
    fun insert(conversation: Conversation) {
        // insertOrThrow throws on failure, so the id is only assigned for a stored row.
        conversation.id = writableDatabase.insertOrThrow(TABLE, null, values(conversation))
    }

    fun update(conversation: Conversation) {
        // The row is matched by id; an object that was never inserted keeps id -1 and matches no
        // row.
        writableDatabase.update(TABLE, values(conversation), "_id = ?", arrayOf(conversation.id.toString()))
    }

    fun delete(conversations: List<Conversation>) {
        val db = writableDatabase
        // All deletes commit together. If one throws, the transaction ends unmarked and none of
        // them is kept. An empty list commits nothing.
        db.beginTransaction()
        try {
            conversations.forEach { db.delete(TABLE, "_id = ?", arrayOf(it.id.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * _id is left out so SQLite assigns it on insert and update never changes it.
     */
    private fun values(conversation: Conversation) = ContentValues().apply {
        put("from_language", conversation.fromLanguage)
        put("from_text", conversation.fromText)
        put("to_language", conversation.toLanguage)
        put("to_text", conversation.toText)
        put("is_left", if (conversation.left) 1 else 0)
    }

    companion object {
        private const val DATABASE = "conversations.db"
        private const val VERSION = 1
        private const val TABLE = "conversation"
    }
}
