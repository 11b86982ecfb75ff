/*
 * Keeps a local SQLite store of the user's own photos and of competition pictures, and also
 * creates competition, winner and followed-competition tables. SQLiteOpenHelper opens the
 * database: onCreate runs on first use and onUpgrade runs when the version constant rises,
 * dropping every table and recreating it. Each public method opens its own handle, runs one query,
 * insert, update or delete, and closes the handle before returning, so no connection is kept
 * between calls. The two bulk removal methods first read the stored picture paths to delete the
 * image files, then clear the rows, because the paths exist only in those rows.
 */
package com.ixtalio.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.HistoryResponseDTO;
import com.ixtalio.utils.DayOUtils;
import com.ixtalio.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	 private static final String TAG = "DatabaseHelper";
	 
	 // Database Version, a change drops and recreates all tables
	 private static final int DATABASE_VERSION = 24;
	 // Database Name
	 private static final String DATABASE_NAME = "dayODb";
	 // Table Name
	 private static final String TABLE_HISTORY = "myphotos";
	 /**
	  * The competition pictures table repeats the history columns and adds lat, lon and a voted
	  * flag. Of the five tables, only the history and competition picture tables are read or
	  * written by methods here; the other three are only created and dropped.
	  */
	 private static final String TABLE_COMPETITIONPICTURES = "competitionpictures";
	 private static final String TABLE_COMPETITIONS = "competitions";
	 private static final String TABLE_WINNERS = "winners";
	 private static final String TABLE_COMPETITIONS_FOLLOWED = "competitionsfollowed";

	 // Column names
	 private static final String KEY_PICTUREID = "pictureid";
	 /**
	  * Several stored column names differ from their constant names. Some queries spell them as
	  * literals ("SELECT pictureid", "userId = ?", "pictureid = ?"), so renaming a column here
	  * also means editing those strings.
	  */
	 private static final String KEY_PICTUREURL = "picture";
	 private static final String KEY_PICTURETHUMB = "picturethumb";
	 private static final String KEY_DAYNMBR = "pictureday";
	 /**
	  * Holds a picture's vote count: addNewPhotosToMyPhotos fills it from picturePowCount and
	  * updateVoteCountForPicture overwrites it.
	  */
	 private static final String KEY_PICTURERATING = "picturefisted";
	 private static final String KEY_USERPICTUREID = "userPictureId";
	 private static final String KEY_USERID = "userId";
	 private static final String KEY_USERNICK = "userNick";
	 private static final String KEY_COMPETITIONNAME = "competitionName";
	 private static final String KEY_COMPETITION_ID = "competitionId";
	 private static final String KEY_LAT = "lat";
	 private static final String KEY_LON = "lon";
	 private static final String KEY_VOTED = "voted";
	 private static final String KEY_IMAGECOUNT = "imageCount";
	 	 
	// Table Create Statements
	 // my photos table create statement
	 private static final String CREATE_TABLE_MYPHOTOS = "CREATE TABLE " + TABLE_HISTORY
			 + "(" 			 
			 + KEY_PICTUREID + " INTEGER PRIMARY KEY, "	 
			 + KEY_PICTUREURL + " TEXT, "
			 + KEY_PICTURETHUMB + " TEXT, "
			 + KEY_DAYNMBR + " INTEGER, "
			 + KEY_PICTURERATING + " INTEGER, "
			 + KEY_USERPICTUREID + " INTEGER, "			 
			 + KEY_USERID + " INTEGER, "
			 + KEY_USERNICK + " TEXT, "
			 + KEY_COMPETITIONNAME + " TEXT, "
			 + KEY_COMPETITION_ID + " INTEGER " +
			")";
	 
	 // competition pictures table create statement
	 private static final String CREATE_TABLE_COMPETITIONPHOTOS = "CREATE TABLE " + TABLE_COMPETITIONPICTURES
			 + "(" 			 
			 + KEY_PICTUREID + " INTEGER PRIMARY KEY, "	 
			 + KEY_PICTUREURL + " TEXT, "
			 + KEY_PICTURETHUMB + " TEXT, "
			 + KEY_DAYNMBR + " INTEGER, "
			 + KEY_PICTURERATING + " INTEGER, "
			 + KEY_USERPICTUREID + " INTEGER, "			 
			 + KEY_USERID + " INTEGER, "
			 + KEY_USERNICK + " TEXT, "
			 + KEY_COMPETITIONNAME + " TEXT, " 
			 + KEY_COMPETITION_ID + " INTEGER, "
			 + KEY_LAT + " REAL, "
			 + KEY_LON + " REAL, "
			 + KEY_VOTED + " INTEGER"
			+ ")";
		 
	// winners table create statement
	 private static final String CREATE_TABLE_WINNERPHOTOS = "CREATE TABLE "
	+ TABLE_WINNERS + "(" 
			 + KEY_PICTUREURL + " TEXT PRIMARY KEY, "	 
			 + KEY_PICTURETHUMB + " TEXT, "			 
			 + KEY_DAYNMBR + " INTEGER, "
			 + KEY_PICTURERATING + " INTEGER, "
			 + KEY_USERPICTUREID + " INTEGER, "			 
			 + KEY_USERID + " INTEGER, "
			 + KEY_USERNICK + " TEXT,"
			 + KEY_COMPETITIONNAME + " TEXT, "
			 + KEY_COMPETITION_ID + " INTEGER, "	
			 + " FOREIGN KEY(" + KEY_DAYNMBR + ") REFERENCES " + TABLE_COMPETITIONS + "("+ KEY_DAYNMBR + ")"
			 +
			 ")";

	// followed competitions table create statement
	 private static final String CREATE_TABLE_COMPETITIONS_FOLLOWED = "CREATE TABLE "
	+ TABLE_COMPETITIONS_FOLLOWED + "(" 
			 + KEY_COMPETITION_ID + " INTEGER PRIMARY KEY"
			 +
			 ")";
	
	// competitions table create statement
	 private static final String CREATE_TABLE_COMPETITIONS = "CREATE TABLE "
			+ TABLE_COMPETITIONS + "(" 
			
			 + KEY_COMPETITION_ID + " INTEGER PRIMARY KEY,"
			 + KEY_COMPETITIONNAME + " STRING,"
			 + KEY_IMAGECOUNT + " INTEGER "	 			  
			 + ")";
		
	/**
	 * Needed only by the disk cleanup methods, which pass it to DayOUtils to delete image files.
	 */
	private Context mContext;
	
	public DatabaseHelper(Context context) {
		// The helper compares the version stored in the database file with DATABASE_VERSION when a
		// handle is first opened, and calls onCreate or onUpgrade accordingly.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {		
		 // creating required tables
        db.execSQL(CREATE_TABLE_MYPHOTOS); // my photos
        db.execSQL(CREATE_TABLE_COMPETITIONPHOTOS); // competition photos
        // The competitions table is created before the winners table, whose day column declares a
        // foreign key reference to it.
        db.execSQL(CREATE_TABLE_COMPETITIONS); // competitions
        db.execSQL(CREATE_TABLE_WINNERPHOTOS); // competition winner photos
        db.execSQL(CREATE_TABLE_COMPETITIONS_FOLLOWED); // competitions followed
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		LogUtils.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Every table is dropped, so an upgrade discards all local rows. IF EXISTS keeps the drop
		// from failing when an older version never created a table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPETITIONPICTURES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPETITIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WINNERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPETITIONS_FOLLOWED);
        // Create tables again
        onCreate(db);
	}
    /**
     * Called when new pictures need to be added to history
     */
    public void addNewPhotosToMyPhotos(HistoryResponseDTO photoDTO){
		
    	// A single writable handle serves every insert in the loop and is closed once after it.
    	SQLiteDatabase db = this.getWritableDatabase();	

    	
        // A null data or pictures field throws NullPointerException before anything is inserted.
        for(HistoryPhotoModel photo : photoDTO.data.pictures){

        	ContentValues cv = new ContentValues();		
    		// pictureid is the INTEGER PRIMARY KEY, so inserting a picture whose id is already
    		// stored fails; insert then returns -1 instead of throwing, and that picture is
    		// skipped.
    		cv.put(KEY_PICTUREID, photo.pictureId); 	
    		cv.put(KEY_PICTUREURL, photo.photoPath);
    		cv.put(KEY_PICTURETHUMB, photo.photoThumb);
    		cv.put(KEY_DAYNMBR, photo.pictureDay);
    		cv.put(KEY_PICTURERATING, photo.picturePowCount);
    		cv.put(KEY_USERPICTUREID, photo.userId);
    		cv.put(KEY_USERID, photo.userId); // same value as the user picture id
    		cv.put(KEY_USERNICK, photo.userNick);
    		cv.put(KEY_COMPETITIONNAME, photo.competitionName);
    		// Every history row gets competition id -1, since the incoming photo carries no
    		// competition id.
    		cv.put(KEY_COMPETITION_ID, -1);
    		        	
    		// insert row
    		db.insert(TABLE_HISTORY, null, cv);
        }

    	db.close();
    }
    
    /*
     * Fetches the ids of mypics from the database
     */
    public String getMyPicIds(){
    	
        Cursor cursor = null;
        // Only the id column is read, in descending id order.
        String queryAll = "SELECT pictureid" +
                " FROM " + TABLE_HISTORY +
                " ORDER BY pictureid DESC";
        // Ids accumulate with a trailing comma: rows 12 and 7 give "12,7,", and an empty table
        // gives "".
        String picids = "";
                
        SQLiteDatabase myDB = this.getReadableDatabase();

        try {

            cursor = myDB.rawQuery(queryAll, null);
            
            // The count check guards the do-while loop, which would read a row at an invalid
            // position on an empty cursor.
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // loop through list of pic ids
                do {
                	picids = picids + cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PICTUREID)) + ",";

                } while (cursor.moveToNext());

            }
        
        } catch (IllegalArgumentException e) {
            // A missing column throws IllegalArgumentException from getColumnIndexOrThrow; the ids
            // gathered so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        myDB.close();
    	
    	return picids;    	
    }
    
	/**
	 * Deletes the history row whose id equals the given string. The value is bound as an argument,
	 * so no quoting is needed; if no row matches, nothing is deleted and the log line is still
	 * written.
	 */
	public void removePicture(String pictureId){

    	SQLiteDatabase myDB = this.getReadableDatabase();
    	
    	myDB.delete(TABLE_HISTORY, KEY_PICTUREID + "=?", new String[]{ pictureId });
    	
    	myDB.close();
    	
    	Log.i(TAG, "delete pictureId: " + pictureId);
	}
    
    /**
     * Reads all photos of the my photos table, newest first
     * @return the photos, or null if there are none or a column is missing
     */
    public List<HistoryPhotoModel> getAllMyPhotos(){
    	
        Cursor cursor = null;
        String queryAll = "SELECT *" +
                " FROM " + TABLE_HISTORY +
                " ORDER BY pictureid DESC";
                
        SQLiteDatabase myDB = this.getReadableDatabase();
        List<HistoryPhotoModel> newPicList;

        try {

            cursor = myDB.rawQuery(queryAll, null);
            
            // An empty table yields null rather than an empty list, so callers must check for
            // null. The finally block still closes the cursor and the database on this early
            // return.
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            // The userPictureId and competitionId columns are not read back into the model.
            newPicList = new ArrayList<HistoryPhotoModel>();
            // loop through list of photos
            do {
                // create a new photo
				HistoryPhotoModel newPhoto = new HistoryPhotoModel(
                        String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PICTUREID))),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_PICTUREURL)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_PICTURETHUMB)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DAYNMBR)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PICTURERATING)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_USERID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNICK)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPETITIONNAME))
                );
        		
                newPicList.add(newPhoto);
                
            } while (cursor.moveToNext());

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // A missing column discards any rows already built and returns null.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing the database in finally covers both early returns as well as the normal
            // path.
            myDB.close();
        }
    	
    	return newPicList;    	
    }
    
    /*
     * Removes all pictures from the my photos table
     */
    public void removeAllMyPhotoData(){
        	
    	String deleteQuery = "DELETE FROM " + TABLE_HISTORY;
    	
    	// deleting all pictures from sd-card
    	deleteMyPicsFromDisk();
    	
		// File deletion has already run by this point because it reads each path from the rows
		// about to be removed. deleteMyPicsFromDisk opens and closes its own handle before this
		// one is opened.
		SQLiteDatabase myDB = this.getReadableDatabase();

		try {
			myDB.execSQL(deleteQuery);
		}
		catch (IllegalArgumentException e){
            e.printStackTrace();			
		}
		
		myDB.close();
    }
    
    /**
     * Walks every history row and deletes the image stored at its picture path. A missing column
     * stops the walk, and the files not yet reached stay on disk.
     */
    private void deleteMyPicsFromDisk(){
    	
        Cursor cursor = null;
    	String deleteQuery = "SELECT * FROM " + TABLE_HISTORY;
    	
    	SQLiteDatabase myDB = this.getReadableDatabase();
    	
    	try{
            cursor = myDB.rawQuery(deleteQuery, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String picUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PICTUREURL));
            		DayOUtils.deleteImageFromStorage(picUrl, mContext);
                }while (cursor.moveToNext());
            }			
		}
		catch (IllegalArgumentException e){
            e.printStackTrace();			
		} finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }  
    	myDB.close();
    }
    
    /**
     * Removes all competition pictures
     */
    public void removeAllPhotoData(){
    	
    	// deleting pictures from sd-card
    	deleteCompetitionPicsFromDisk();
    	
		// As with the history table, the image files are deleted first, because their paths come
		// from the rows that are cleared next.
		SQLiteDatabase myDB = this.getReadableDatabase();
		
        Cursor cursor = null;
        try{
			String deleteQuery = "DELETE FROM " + TABLE_COMPETITIONPICTURES;
			myDB.execSQL(deleteQuery);
		}
		catch (IllegalArgumentException e){
            e.printStackTrace();			
		} finally {
	        if (cursor != null) {
	            cursor.close();
	        }

    	}
		
		myDB.close();
    }
    
    /**
     * Removes all comp pics from file
     */
    private void deleteCompetitionPicsFromDisk(){
    	
        Cursor cursor = null;
    	String deleteQuery = "SELECT * FROM " + TABLE_COMPETITIONPICTURES;
    	
    	SQLiteDatabase myDB = this.getReadableDatabase();
    	
    	try{
            cursor = myDB.rawQuery(deleteQuery, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String picUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PICTUREURL));
            		DayOUtils.deleteImageFromStorage(picUrl, mContext);
                }while (cursor.moveToNext());
            }			
		}
		catch (IllegalArgumentException e){
            e.printStackTrace();			
		} finally {
	        if (cursor != null) {
	            cursor.close();
	        }

    	}        	
    	myDB.close();
    }
    
    /**
     * Marks a competition picture as voted for
     * @param compId the competition id
     * @param userId the id of the picture's user
     * @param pictureId the id of the picture
     */
    public void voteForPicture(int compId, int userId, int pictureId){
    	
    	SQLiteDatabase myDB = this.getReadableDatabase();	

    	ContentValues cv = new ContentValues();		
		cv.put(KEY_VOTED, 1);
		
		// A row is marked only when both the user id and the picture id match. With no match the
		// update changes zero rows and raises no error.
		String whereClause = "userId = ? and pictureid = ?";
		String[] whereArgs = { Integer.toString(userId), Integer.toString(pictureId)};			
		
		myDB.update(TABLE_COMPETITIONPICTURES, cv, whereClause, whereArgs);		
		
		myDB.close();
    }
    
    
    /**
     * Updates a picture's fist count
     * @param pictureId the id of the picture
     * @param count the new count for the picture
     */
    public void updateVoteCountForPicture(int pictureId, int count){
    	
    	// Changes the count in the history table only. The value replaces the stored count; it is
    	// not added to it.
    	SQLiteDatabase myDB = this.getReadableDatabase();	

    	ContentValues cv = new ContentValues();		
		cv.put(KEY_PICTURERATING, count); 	
		
		String whereClause = "pictureid = ?";
		String[] whereArgs = { Integer.toString(pictureId) };			
		
		myDB.update(TABLE_HISTORY, cv, whereClause, whereArgs);		
		
		myDB.close();
    }
    
}
