/*
 * Keeps a student's topic progress (video position, percentage, note, favourite flag) and test
 * paper results in a local SQLite database with two tables. Batch saves run inside one
 * transaction. Single-topic updates first check whether the composite Id exists, then either
 * update a few columns or insert the whole row. Reads filter by student, academic year, product
 * and, optionally, subject, and turn cursor rows back into DTOs through two private mappers; test
 * paper question items travel as Gson JSON text. Almost every failure is caught and printed, so
 * callers get an empty list, false, "", 0 or null instead of an exception.
 */
package com.jalrerel.student.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrerel.student.persona.dto.PersonaBaseInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperItemInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper creates or opens the database lazily on the first getReadableDatabase or
 * getWritableDatabase call, so onCreate runs then and not in the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file on the device; changing it starts from an empty database, and rows
     * stored under the old name are no longer read.
     */
    private static final String DATABASE_NAME = "MTA_DATA";

    /**
     * Prefixes passed to the DTO id and group-id builders and to PersonaBaseInfo.getGroupId. A
     * save and the matching clear must use the same prefix for a table, or the clear will match
     * none of the saved rows.
     */
    private final String PREFIX_TEST = "__TEST";
    private final String PREFIX_TOPIC = "__TOPIC";
    /**
     * Column names shared by both tables and by every query below; onCreate only runs for a new
     * database, so a rename here reaches existing installs only through a version bump and
     * onUpgrade.
     */
    private final String FIELD_ID = "Id";
    private final String FIELD_ACADEMIC_YEAR = "AcademicYear";
    private final String FIELD_STUDENT_ID = "StudentId";
    private final String FIELD_PRODUCT_ID = "ProductId";
    private final String FIELD_SUBJECT_ID = "SubjectId";
    private final String FIELD_CHAPTER_ID = "ChapterId";
    private final String FIELD_TOPIC_ID = "TopicId";
    private final String FIELD_GROUP_ID = "GroupId";
    private final String FIELD_NOTE = "Note";
    private final String FIELD_IS_FAVOURITE = "IsFavourite";
    private final String FIELD_VIDEO_POSITION = "VideoPosition";
    private final String FIELD_PERCENTAGE = "Percentage";
    private final String FIELD_SCORE = "Score";
    private final String FIELD_DATE = "Date";
    private final String FIELD_UNIQUE_ID = "UniqueId";
    private final String FIELD_ITEMS = "Items";

    /**
     * Table names are concatenated straight into SQL text, so they must stay valid bare
     * identifiers.
     */
    private final String TABLE_TOPICS = "Topics";
    private final String TABLE_TEST_PAPERS = "TestPapers";

    /**
     * Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which discards all
     * stored data.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Id is the primary key here, so inserting a second topic with the same Id raises a
        // constraint error. saveTopics relies on that to skip rows it already has.
        String qry = "CREATE TABLE " + TABLE_TOPICS + " (" +
                FIELD_ID + " TEXT PRIMARY KEY," +
                FIELD_STUDENT_ID + " INTEGER," +
                FIELD_ACADEMIC_YEAR + " INTEGER," +
                FIELD_PRODUCT_ID + " INTEGER," +
                FIELD_SUBJECT_ID + " INTEGER," +
                FIELD_CHAPTER_ID + " INTEGER," +
                FIELD_TOPIC_ID + " INTEGER," +
                FIELD_GROUP_ID + " TEXT," +
                FIELD_NOTE + " TEXT," +
                FIELD_IS_FAVOURITE + " BOOLEAN," +
                FIELD_VIDEO_POSITION + " INTEGER," +
                FIELD_PERCENTAGE + " INTEGER)";
        sqLiteDatabase.execSQL(qry);

        // This table has no primary key, so rows with equal Id or UniqueId can coexist; Items
        // holds the JSON array of question items.
        qry = "CREATE TABLE " + TABLE_TEST_PAPERS + " (" +
                FIELD_ID + " TEXT," +
                FIELD_STUDENT_ID + " INTEGER," +
                FIELD_ACADEMIC_YEAR + " INTEGER," +
                FIELD_PRODUCT_ID + " INTEGER," +
                FIELD_SUBJECT_ID + " INTEGER," +
                FIELD_CHAPTER_ID + " INTEGER," +
                FIELD_GROUP_ID + " TEXT," +
                FIELD_UNIQUE_ID + " INTEGER," +
                FIELD_SCORE + " TEXT," +
                FIELD_DATE + " TEXT," +
                FIELD_PERCENTAGE + " INTEGER," +
                FIELD_ITEMS + " TEXT)";
        sqLiteDatabase.execSQL(qry);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading drops both tables outright, so all local progress and results are lost, and
        // onCreate then rebuilds the empty schema.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPICS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TEST_PAPERS);
        onCreate(sqLiteDatabase);
    }

    /**
     * Bulk insert of topics through one compiled statement inside a single transaction. Each row
     * reuses the statement after clearing its bindings.
     */
    public void saveTopics(List<PersonaTopicInfo> topics) {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql =
                "INSERT INTO " + TABLE_TOPICS + "(" +
                        FIELD_ID + ", " +
                        FIELD_GROUP_ID + ", " +
                        FIELD_ACADEMIC_YEAR + ", " +
                        FIELD_STUDENT_ID + ", " +
                        FIELD_PRODUCT_ID + ", " +
                        FIELD_SUBJECT_ID + ", " +
                        FIELD_CHAPTER_ID + ", " +
                        FIELD_TOPIC_ID + ", " +
                        FIELD_VIDEO_POSITION + ", " +
                        FIELD_PERCENTAGE + ", " +
                        FIELD_NOTE + ", " +
                        FIELD_IS_FAVOURITE + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = database.compileStatement(sql);
        // A row whose Id is already stored is skipped and the rest of the batch is kept; any other
        // failing row jumps to the catch before setTransactionSuccessful, and endTransaction then
        // rolls back the whole batch.
        database.beginTransaction();
        try {
            for (PersonaTopicInfo item : topics) {
                statement.clearBindings();
                // The item's own id and group id are passed to AppUtils.ifNullOrEmpty with a value
                // built from PREFIX_TOPIC and topicId as the alternative, so the stored Id matches
                // what getId yields for the single-topic methods.
                statement.bindString(1, AppUtils.ifNullOrEmpty(item.id, item.getId(PREFIX_TOPIC, item.topicId + "")));
                statement.bindString(2, AppUtils.ifNullOrEmpty(item.groupId, item.getGroupId(PREFIX_TOPIC)));
                statement.bindLong(3, item.academicYear);
                statement.bindLong(4, item.studentId);
                statement.bindLong(5, item.productId);
                statement.bindLong(6, item.subjectId);
                statement.bindLong(7, item.chapterId);
                statement.bindLong(8, item.topicId);
                statement.bindLong(9, item.videoPosition);
                statement.bindLong(10, item.percentage);
                // Null strings go through AppUtils.ifNull because SQLiteStatement.bindString
                // rejects null with an IllegalArgumentException, which would abort the whole
                // batch.
                statement.bindString(11, AppUtils.ifNull(item.note, ""));
                // Stored as 1 or 0, which is what isFavourite, getFavourites and
                // getPersonaTopicInfo compare against.
                statement.bindLong(12, item.isFavourite ? 1 : 0);
                try {
                    statement.execute();
                } catch (SQLiteConstraintException ignored) {
                }
            }
            // Reached only when the loop finishes. An exception that is not a constraint error
            // leaves the transaction unmarked, and endTransaction then discards every row.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
            // The statement is closed after the transaction ends, whether or not the batch
            // succeeded.
            statement.close();
        }
    }

    /**
     * Bulk insert of test papers, with the same statement-and-transaction pattern as saveTopics
     * but without a per-row catch.
     */
    public void saveTestPapers(List<PersonaTestPaperInfo> testPapers) {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql =
                "INSERT INTO " + TABLE_TEST_PAPERS + "(" +
                        FIELD_ID + ", " +
                        FIELD_GROUP_ID + ", " +
                        FIELD_ACADEMIC_YEAR + ", " +
                        FIELD_STUDENT_ID + ", " +
                        FIELD_PRODUCT_ID + ", " +
                        FIELD_SUBJECT_ID + ", " +
                        FIELD_CHAPTER_ID + ", " +
                        FIELD_UNIQUE_ID + ", " +
                        FIELD_PERCENTAGE + ", " +
                        FIELD_SCORE + ", " +
                        FIELD_DATE + ", " +
                        FIELD_ITEMS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = database.compileStatement(sql);
        // Any failing row rolls back the whole batch. Because Id is not unique
        // in this table, saving the same papers again adds rows instead of failing.
        database.beginTransaction();
        try {
            // A single Gson instance serialises the items of every paper in the batch.
            Gson gson = new Gson();
            for (PersonaTestPaperInfo item : testPapers) {
                statement.clearBindings();
                statement.bindString(1, AppUtils.ifNullOrEmpty(item.id, item.getId(PREFIX_TEST, item.uniqueId + "")));
                statement.bindString(2, AppUtils.ifNullOrEmpty(item.groupId, item.getGroupId(PREFIX_TEST)));
                statement.bindLong(3, item.academicYear);
                statement.bindLong(4, item.studentId);
                statement.bindLong(5, item.productId);
                statement.bindLong(6, item.subjectId);
                statement.bindLong(7, item.chapterId);
                statement.bindLong(8, item.uniqueId);
                statement.bindLong(9, item.percentage);
                statement.bindString(10, AppUtils.ifNull(item.score, ""));
                statement.bindString(11, AppUtils.ifNull(item.date, ""));
                // Gson.toJson(null) yields the text "null" rather than null. A paper with no items
                // is therefore stored as "null", which getPersonaTestPaperInfo later parses back
                // to null and replaces with an empty list.
                statement.bindString(12, AppUtils.ifNull(gson.toJson(item.items), ""));
                // Unlike saveTopics, any failure here propagates to the outer catch and rolls back
                // the batch.
                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    /**
     * Inserts one topic row. The Id and group id are always rebuilt from the DTO, ignoring any id
     * already set on it. The note may be null here, since ContentValues accepts null.
     * SQLiteDatabase.insert reports a conflict by returning -1 instead of throwing, so a duplicate
     * Id is dropped without notice.
     */
    public void saveTopic(PersonaTopicInfo personaTopicInfo) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FIELD_ID, personaTopicInfo.getId(PREFIX_TOPIC, personaTopicInfo.topicId + ""));
            values.put(FIELD_STUDENT_ID, personaTopicInfo.studentId);
            values.put(FIELD_ACADEMIC_YEAR, personaTopicInfo.academicYear);
            values.put(FIELD_PRODUCT_ID, personaTopicInfo.productId);
            values.put(FIELD_SUBJECT_ID, personaTopicInfo.subjectId);
            values.put(FIELD_CHAPTER_ID, personaTopicInfo.chapterId);
            values.put(FIELD_GROUP_ID, personaTopicInfo.getGroupId(PREFIX_TOPIC));
            values.put(FIELD_TOPIC_ID, personaTopicInfo.topicId);
            values.put(FIELD_NOTE, personaTopicInfo.note);
            // ContentValues stores a Boolean as integer 1 or 0, matching the "== 1" checks used on
            // read.
            values.put(FIELD_IS_FAVOURITE, personaTopicInfo.isFavourite);
            values.put(FIELD_VIDEO_POSITION, personaTopicInfo.videoPosition);
            values.put(FIELD_PERCENTAGE, personaTopicInfo.percentage);
            database.insert(TABLE_TOPICS, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the item's id back onto the DTO as a side effect. If the row exists, only
     * VideoPosition and Percentage change; otherwise saveTopic inserts the full row. The existence
     * check and the write are separate statements, not one transaction.
     */
    public void saveTopicProgress(PersonaTopicInfo personaTopicInfo) {
        try {
            personaTopicInfo.id = personaTopicInfo.getId(PREFIX_TOPIC, personaTopicInfo.topicId + "");
            if (isTopicExist(personaTopicInfo.id)) {
                SQLiteDatabase database = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_VIDEO_POSITION, personaTopicInfo.videoPosition);
                values.put(FIELD_PERCENTAGE, personaTopicInfo.percentage);
                // The WHERE clause uses the Id just computed, so the update touches only the row
                // that isTopicExist found.
                database.update(TABLE_TOPICS, values, FIELD_ID + " = ? ", new String[]{personaTopicInfo.id});
            } else {
                saveTopic(personaTopicInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same check-then-update-or-insert flow as saveTopicProgress, changing only the favourite flag
     * when the row exists.
     */
    public void setFavourite(PersonaTopicInfo personaTopicInfo) {
        try {
            personaTopicInfo.id = personaTopicInfo.getId(PREFIX_TOPIC, personaTopicInfo.topicId + "");
            if (isTopicExist(personaTopicInfo.id)) {
                SQLiteDatabase database = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_IS_FAVOURITE, personaTopicInfo.isFavourite);
                database.update(TABLE_TOPICS, values, FIELD_ID + " = ? ", new String[]{personaTopicInfo.id});
            } else {
                saveTopic(personaTopicInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow again for the note; a null note is stored as SQL NULL, which getNote then returns
     * as null rather than "".
     */
    public void saveNote(PersonaTopicInfo personaTopicInfo) {
        try {
            personaTopicInfo.id = personaTopicInfo.getId(PREFIX_TOPIC, personaTopicInfo.topicId + "");
            if (isTopicExist(personaTopicInfo.id)) {
                SQLiteDatabase database = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(FIELD_NOTE, personaTopicInfo.note);
                database.update(TABLE_TOPICS, values, FIELD_ID + " = ? ", new String[]{personaTopicInfo.id});
            } else {
                saveTopic(personaTopicInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always inserts a new test paper row with no existence check. Because the table has no
     * primary key, saving the same result twice leaves two rows with the same UniqueId.
     */
    public void saveTestResult(PersonaTestPaperInfo item) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FIELD_ID, item.getId(PREFIX_TEST, item.uniqueId + ""));
            values.put(FIELD_STUDENT_ID, item.studentId);
            values.put(FIELD_ACADEMIC_YEAR, item.academicYear);
            values.put(FIELD_PRODUCT_ID, item.productId);
            values.put(FIELD_SUBJECT_ID, item.subjectId);
            values.put(FIELD_CHAPTER_ID, item.chapterId);
            values.put(FIELD_GROUP_ID, item.getGroupId(PREFIX_TEST));
            values.put(FIELD_UNIQUE_ID, item.uniqueId);
            values.put(FIELD_SCORE, item.score);
            values.put(FIELD_DATE, item.date);
            values.put(FIELD_PERCENTAGE, item.percentage);
            // A new Gson per call; a null items list is stored as the text "null", as in the batch
            // save.
            values.put(FIELD_ITEMS, new Gson().toJson(item.items));
            database.insert(TABLE_TEST_PAPERS, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts rows with the given Id. COUNT(*) always yields exactly one row, so the answer is
     * count > 0. Any error returns false, which makes the callers above fall back to an insert.
     */
    public boolean isTopicExist(String topicId) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT COUNT(*) AS Count FROM " + TABLE_TOPICS + " WHERE " + FIELD_ID + "=?", new String[]{topicId})) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    return (cursor.getInt(0) > 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Matches on student, academic year and topic only, not product. If several rows match, LIMIT
     * 1 takes the first one SQLite returns. No match, or a stored 0, gives false.
     */
    public boolean isFavourite(long studentId, int academicYear, int topicId) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT " + FIELD_IS_FAVOURITE + " FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_TOPIC_ID + "=? LIMIT 1",
                    new String[]{studentId + "", academicYear + "", topicId + ""})) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    // Only the stored integer 1 counts as favourite; NULL reads as 0 through
                    // getInt, so it is false.
                    return (cursor.getInt(0) == 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the note of the first matching row, "" when none matches, and null when the row
     * exists but its Note column is NULL.
     */
    public String getNote(long studentId, int academicYear, int topicId) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT " + FIELD_NOTE + " FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_TOPIC_ID + "=?",
                    new String[]{studentId + "", academicYear + "", topicId + ""})) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 when no row matches. A NULL VideoPosition also reads as 0, because SQLite cursors
     * return 0 from getLong for NULL.
     */
    public long getVideoPosition(long studentId, int academicYear, int topicId) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT " + FIELD_VIDEO_POSITION + " FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_TOPIC_ID + "=?",
                    new String[]{studentId + "", academicYear + "", topicId + ""})) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes every topic row whose GroupId equals the value built from student, product and year.
     * Errors are swallowed without being printed.
     */
    public void clearTopics(long studentId, int productId, int academicYear) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(TABLE_TOPICS, FIELD_GROUP_ID + " = ?", new String[]{PersonaBaseInfo.getGroupId(studentId, productId, academicYear, PREFIX_TOPIC)});
        } catch (Exception ignored) {
        }
    }

    /**
     * Same deletion for test papers, keyed by the group id built with PREFIX_TEST.
     */
    public void clearTestPapers(long studentId, int productId, int academicYear) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(TABLE_TEST_PAPERS, FIELD_GROUP_ID + " = ?", new String[]{PersonaBaseInfo.getGroupId(studentId, productId, academicYear, PREFIX_TEST)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows come back in no guaranteed order since there is no ORDER BY. An empty result gives an
     * empty list, never null.
     */
    public List<PersonaTopicInfo> getTopics(long studentId, int productId, int academicYear, int subjectId) {
        List<PersonaTopicInfo> topics = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " +
                            FIELD_PRODUCT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_SUBJECT_ID + "=?",
                    new String[]{studentId + "", productId + "", academicYear + "", subjectId + ""})) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    topics.add(getPersonaTopicInfo(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return topics;
    }

    /**
     * Same as the subject-filtered overload, but returns topics across all subjects of that
     * product and year.
     */
    public List<PersonaTopicInfo> getTopics(long studentId, int productId, int academicYear) {
        List<PersonaTopicInfo> topics = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " +
                            FIELD_PRODUCT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=?",
                    new String[]{studentId + "", productId + "", academicYear + ""})) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    topics.add(getPersonaTopicInfo(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return topics;
    }

    /**
     * Sorted by UniqueId descending, so papers with UniqueId 3, 7 and 5 come back as 7, 5, 3.
     */
    public List<PersonaTestPaperInfo> getTestPapers(long studentId, int productId, int academicYear, int subjectId) {
        List<PersonaTestPaperInfo> items = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            try (Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_TEST_PAPERS + " WHERE " + FIELD_STUDENT_ID + "=? AND " +
                            FIELD_PRODUCT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_SUBJECT_ID + "=? ORDER BY " + FIELD_UNIQUE_ID + " DESC",
                    new String[]{studentId + "", productId + "", academicYear + "", subjectId + ""})) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(getPersonaTestPaperInfo(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Same query without the subject filter, keeping the descending UniqueId order.
     */
    public List<PersonaTestPaperInfo> getTestPapers(long studentId, int productId, int academicYear) {
        List<PersonaTestPaperInfo> items = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            try (Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_TEST_PAPERS + " WHERE " + FIELD_STUDENT_ID + "=? AND " +
                            FIELD_PRODUCT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? ORDER BY " + FIELD_UNIQUE_ID + " DESC",
                    new String[]{studentId + "", productId + "", academicYear + ""})) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(getPersonaTestPaperInfo(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Looks up by UniqueId alone, across all students and products. If duplicates exist, it
     * returns the first row SQLite yields; it returns null when nothing matches or an error
     * occurs.
     */
    public PersonaTestPaperInfo getTestPaper(long uniqueId) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            try (Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_TEST_PAPERS + " WHERE " + FIELD_UNIQUE_ID + "=?", new String[]{uniqueId + ""})) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    return getPersonaTestPaperInfo(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns topic ids flagged as favourite for one student, product and year. The flag is bound
     * as the text "1", and SQLite converts it to a number before comparing because the BOOLEAN
     * column has numeric affinity, so it matches the stored 1.
     */
    public List<Integer> getFavourites(long studentId, int productId, int academicYear) {
        List<Integer> favourites = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            try (Cursor cursor = database.
                    rawQuery("SELECT " + FIELD_TOPIC_ID + " FROM " + TABLE_TOPICS + " WHERE " + FIELD_STUDENT_ID + "=? AND " +
                                    FIELD_PRODUCT_ID + "=? AND " + FIELD_ACADEMIC_YEAR + "=? AND " + FIELD_IS_FAVOURITE + "=?",
                            new String[]{studentId + "", productId + "", academicYear + "", "1"})) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A failure on one row is printed and skips only that row; the loop still
                    // advances to the next.
                    try {
                        favourites.add(cursor.getInt(cursor.getColumnIndex(FIELD_TOPIC_ID)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return favourites;
    }

    /**
     * Builds a topic DTO from the cursor's current row. Columns are looked up by name because the
     * queries use SELECT *. An exception partway returns a partly filled object, never null.
     */
    private PersonaTopicInfo getPersonaTopicInfo(Cursor cursor) {
        PersonaTopicInfo item = new PersonaTopicInfo();
        try {
            item.id = cursor.getString(cursor.getColumnIndex(FIELD_ID));
            item.academicYear = cursor.getInt(cursor.getColumnIndex(FIELD_ACADEMIC_YEAR));
            item.studentId = cursor.getLong(cursor.getColumnIndex(FIELD_STUDENT_ID));
            item.productId = cursor.getInt(cursor.getColumnIndex(FIELD_PRODUCT_ID));
            item.subjectId = cursor.getInt(cursor.getColumnIndex(FIELD_SUBJECT_ID));
            item.chapterId = cursor.getInt(cursor.getColumnIndex(FIELD_CHAPTER_ID));
            item.topicId = cursor.getInt(cursor.getColumnIndex(FIELD_TOPIC_ID));
            item.groupId = cursor.getString(cursor.getColumnIndex(FIELD_GROUP_ID));
            item.percentage = cursor.getInt(cursor.getColumnIndex(FIELD_PERCENTAGE));
            item.videoPosition = cursor.getLong(cursor.getColumnIndex(FIELD_VIDEO_POSITION));
            item.note = cursor.getString(cursor.getColumnIndex(FIELD_NOTE));
            // Read back from the stored 1 or 0; any other value, including NULL, becomes false.
            item.isFavourite = (cursor.getShort(cursor.getColumnIndex(FIELD_IS_FAVOURITE)) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Builds a test paper DTO from the current row. Failures are caught at two levels: a bad Items
     * value loses only the item list, while other errors still return a partly filled object.
     */
    private PersonaTestPaperInfo getPersonaTestPaperInfo(Cursor cursor) {
        PersonaTestPaperInfo item = new PersonaTestPaperInfo();
        try {
            item.id = cursor.getString(cursor.getColumnIndex(FIELD_ID));
            item.academicYear = cursor.getInt(cursor.getColumnIndex(FIELD_ACADEMIC_YEAR));
            item.studentId = cursor.getLong(cursor.getColumnIndex(FIELD_STUDENT_ID));
            item.productId = cursor.getInt(cursor.getColumnIndex(FIELD_PRODUCT_ID));
            item.subjectId = cursor.getInt(cursor.getColumnIndex(FIELD_SUBJECT_ID));
            item.chapterId = cursor.getInt(cursor.getColumnIndex(FIELD_CHAPTER_ID));
            item.groupId = cursor.getString(cursor.getColumnIndex(FIELD_GROUP_ID));
            item.percentage = cursor.getInt(cursor.getColumnIndex(FIELD_PERCENTAGE));
            item.uniqueId = cursor.getLong(cursor.getColumnIndex(FIELD_UNIQUE_ID));
            item.date = cursor.getString(cursor.getColumnIndex(FIELD_DATE));
            item.score = cursor.getString(cursor.getColumnIndex(FIELD_SCORE));
            try {
                String value = cursor.getString(cursor.getColumnIndex(FIELD_ITEMS));
                if (value != null && value.trim().length() > 0) {
                    // The TypeToken carries the generic element type at runtime, so Gson builds
                    // PersonaTestPaperItemInfo objects instead of plain maps.
                    Type type = new TypeToken<List<PersonaTestPaperItemInfo>>() {
                    }.getType();
                    item.items = new Gson().fromJson(value, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Guarantees callers a non-null list when Items is empty, the text "null", or fails to
            // parse.
            if (item.items == null) {
                item.items = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

}
