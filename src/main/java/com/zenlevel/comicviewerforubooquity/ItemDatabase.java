/*
 * Stores comic items in a local SQLite file with three tables of identical shape, for recent,
 * favorite and finished items. A single shared instance comes from getInstance; it opens a
 * writable connection at construction and keeps it in a field that every method uses. Before
 * working, each add, get or remove method reopens that connection if closeDatabase has closed it.
 * Add methods copy each ComicItem getter into a row, get methods rebuild ComicItem objects from
 * columns read by position, and remove methods delete rows by item id. onCreate builds the schema
 * at version 1, and onUpgrade rebuilds it from scratch.
 */
package com.zenlevel.comicviewerforubooquity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending SQLiteOpenHelper lets Android call onCreate when the file is first opened and
 * onUpgrade when the version in the constructor is higher than the one on disk.
 */
public class ItemDatabase extends SQLiteOpenHelper
{
    /**
     * The one connection shared by all methods; a method that finds it closed replaces it with a
     * fresh one from the helper.
     */
    private SQLiteDatabase database ;
    /**
     * Only the Context from the first getInstance call is used, because later calls return the
     * existing object and ignore theirs.
     */
    private static ItemDatabase instance = null;

    //private constructor to ensure class is singleton
    private ItemDatabase(Context context)
    {
        // The one file "recentList.db" holds all three tables at schema version 1; the null
        // factory means default cursors are used.
        super(context, "recentList.db", null, 1);
        // Opening here runs onCreate on first use, so the tables exist before any other method
        // runs; getWritableDatabase throws if the file cannot be opened for writing.
        database = this.getWritableDatabase();
    }

    //get the singleton instance of the class
    public static ItemDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ItemDatabase(context);
        }
        return instance;
    }

    /**
     * Closes the shared connection but keeps the instance, so the next add, get or remove call
     * reopens the connection through its isOpen check.
     */
    public void closeDatabase()
    {
        if (database != null)
        {
            database.close();
        }
    }

    public void addRecentItem(ComicItem item)
    {
        // Needed after closeDatabase, since using a closed SQLiteDatabase throws.
        if (!database.isOpen())
        {
            database = this.getWritableDatabase();
        }
        // Each key must match a column name from onCreate; autoIndex is left out so SQLite assigns
        // the next number, which gives the insertion order.
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("author", item.getAuthor());
        values.put("content", item.getContent());
        values.put("linkAcquisition", item.getLinkAcquisition());
        values.put("linkSubsection", item.getLinkSubsection());
        values.put("linkThumbnail", item.getLinkThumbnail());
        values.put("linkXmlPath", item.getLinkXmlPath());
        values.put("linkPrevious", item.getLinkPrevious());
        values.put("linkNext", item.getLinkNext());
        values.put("linkPse", item.getLinkPse());
        values.put("currentPage", item.getCurrentPage());
        values.put("totalPages", item.getTotalPages());
        values.put("server", item.getServer());
        // Nothing checks for an existing row with the same id, so adding one item twice stores two
        // rows, each with its own autoIndex.
        database.beginTransaction();
        database.insert("recentItems", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public List<ComicItem> getRecentItems()
    {
        List<ComicItem> arrayOfItems = new ArrayList<ComicItem>();
        if (!database.isOpen())
        {
            database = this.getReadableDatabase();
        }
        // Newest first: rows inserted with autoIndex 1, 2 and 3 come back in the order 3, 2, 1.
        String query = "SELECT * FROM recentItems " + "ORDER BY autoIndex DESC ";
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            // An empty table makes moveToFirst return false, and the method returns an empty list
            // rather than null.
            if (cursor.moveToFirst())
            {
                do
                {
                        // Column 0 is autoIndex and is skipped, 1 is id, 2 to 11 are the text
                        // fields in onCreate order, 12 and 13 are currentPage and totalPages, and
                        // 14 is server; SELECT * returns columns in table order, so adding or
                        // reordering columns in onCreate shifts these indexes.
                        ComicItem comicItem = new ComicItem(
                                cursor.getInt(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(9),
                                cursor.getString(10),
                                cursor.getString(11),
                                cursor.getInt(12),
                                cursor.getInt(13),
                                cursor.getString(14));
                    arrayOfItems.add(comicItem);
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            Log.d("SQL Error", e.getMessage() );
            // On an SQLite error callers get null instead of a list, so they must handle both null
            // and empty results.
            return null;
        }
        finally
        {
            // Runs on the early null return as well, so the cursor is closed on every path.
            cursor.close();
        }
        return arrayOfItems;
    }

    public void removeRecentItem(ComicItem item)
    {
        if (!database.isOpen())
        {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        // The id is written straight into the where text, so with id 42 the clause reads id="42";
        // and every recent row with that id is removed, duplicates included.
        database.delete("recentItems", "id=\"" + item.getId() + "\";", null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public List<ComicItem> getFavoriteItems()
    {
        List<ComicItem> arrayOfItems = new ArrayList<ComicItem>();
        if (!database.isOpen())
        {
            database = this.getReadableDatabase();
        }
        // Unlike recent items, there is no ORDER BY here, so the row order is whatever SQLite
        // returns.
        String query = "SELECT * FROM favoriteItems";
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Uses the same positional column mapping as getRecentItems, which holds
                    // because all three tables share one column layout.
                    ComicItem comicItem = new ComicItem(
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getString(11),
                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getString(14));
                    arrayOfItems.add(comicItem);
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            Log.d("SQL Error", e.getMessage());
            return null;
        }
        finally
        {
            cursor.close();
        }
        return arrayOfItems;
    }

    /**
     * Copies the item into favoriteItems the same way addRecentItem does; a repeated add again
     * creates a second row with the same id.
     */
    public void addFavoriteItem(ComicItem item)
    {
        if (!database.isOpen())
        {
            database = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("author", item.getAuthor());
        values.put("content", item.getContent());
        values.put("linkAcquisition", item.getLinkAcquisition());
        values.put("linkSubsection", item.getLinkSubsection());
        values.put("linkThumbnail", item.getLinkThumbnail());
        values.put("linkXmlPath", item.getLinkXmlPath());
        values.put("linkPrevious", item.getLinkPrevious());
        values.put("linkNext", item.getLinkNext());
        values.put("linkPse", item.getLinkPse());
        values.put("currentPage", item.getCurrentPage());
        values.put("totalPages", item.getTotalPages());
        values.put("server", item.getServer());
        database.beginTransaction();
        database.insert("favoriteItems", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Reads finishedItems unordered and returns null on an SQLite error, matching
     * getFavoriteItems.
     */
    public List<ComicItem> getFinishedItems()
    {
        List<ComicItem> arrayOfItems = new ArrayList<ComicItem>();
        if (!database.isOpen())
        {
            database = this.getReadableDatabase();
        }
        String query = "SELECT * FROM finishedItems";
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    ComicItem item = new ComicItem(
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getString(11),
                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getString(14));
                    arrayOfItems.add(item);
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            Log.d("SQL Error", e.getMessage());
            return null;
        }
        finally
        {
            cursor.close();
        }
        return arrayOfItems;
    }

    public void removeFavoriteItem(ComicItem item)
    {
        if (!database.isOpen())
        {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        // As in removeRecentItem, every favorite row with this id is deleted in one call.
        database.delete("favoriteItems", "id=\"" + item.getId() + "\";", null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Writes the same fourteen columns as the other add methods, into finishedItems.
     */
    public void addFinishedItem(ComicItem item)
    {
        if (!database.isOpen())
        {
            database = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("author", item.getAuthor());
        values.put("content", item.getContent());
        values.put("linkAcquisition", item.getLinkAcquisition());
        values.put("linkSubsection", item.getLinkSubsection());
        values.put("linkThumbnail", item.getLinkThumbnail());
        values.put("linkXmlPath", item.getLinkXmlPath());
        values.put("linkPrevious", item.getLinkPrevious());
        values.put("linkNext", item.getLinkNext());
        values.put("linkPse", item.getLinkPse());
        values.put("currentPage", item.getCurrentPage());
        values.put("totalPages", item.getTotalPages());
        values.put("server", item.getServer());
        database.beginTransaction();
        database.insert("finishedItems", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Runs once, when the file is first created; the three tables share one layout, with autoIndex
     * as an AUTOINCREMENT key and id as a plain INT with no uniqueness rule.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " +
                "recentItems " +
                "(" +
                "autoIndex INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id INT," +
                "title TEXT," +
                "author TEXT," +
                "content TEXT," +
                "linkAcquisition TEXT," +
                "linkSubsection TEXT," +
                "linkThumbnail TEXT," +
                "linkXmlPath TEXT," +
                "linkPrevious TEXT," +
                "linkNext TEXT," +
                "linkPse TEXT," +
                "currentPage INT," +
                "totalPages INT," +
                "server TEXT)");
        db.execSQL("CREATE TABLE " +
                "favoriteItems " +
                "(" +
                "autoIndex INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id INT," +
                "title TEXT," +
                "author TEXT," +
                "content TEXT," +
                "linkAcquisition TEXT," +
                "linkSubsection TEXT," +
                "linkThumbnail TEXT," +
                "linkXmlPath TEXT," +
                "linkPrevious TEXT," +
                "linkNext TEXT," +
                "linkPse TEXT," +
                "currentPage INT," +
                "totalPages INT," +
                "server TEXT)");
        db.execSQL("CREATE TABLE " +
                "finishedItems " +
                "(" +
                "autoIndex INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id INT," +
                "title TEXT," +
                "author TEXT," +
                "content TEXT," +
                "linkAcquisition TEXT," +
                "linkSubsection TEXT," +
                "linkThumbnail TEXT," +
                "linkXmlPath TEXT," +
                "linkPrevious TEXT," +
                "linkNext TEXT," +
                "linkPse TEXT," +
                "currentPage INT," +
                "totalPages INT," +
                "server TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Dropping all three tables discards every stored recent, favorite and finished row before
        // onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS recentItems");
        db.execSQL("DROP TABLE IF EXISTS favoriteItems");
        db.execSQL("DROP TABLE IF EXISTS finishedItems");
        onCreate(db);
    }
}
