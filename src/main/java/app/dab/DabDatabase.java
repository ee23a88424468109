package app.dab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import android.support.v4.media.AppSettings;
import app.dab2.FileUtils;
import sorting.SearchTolerance;
import util.AppLog;

import org.omri.radioservice.SfDataDab;

public final class DabDatabase {
   /**
    * Application context when the instance comes from get; openDatabase and openLogoDatabase use
    * it to find the files directory, and getLogo uses its resources.
    */
   public Context context;
   /**
    * openLogoDatabase opens logos.db into this field only while it is null, and openDatabase
    * always replaces it with dab.db; every query in the class goes through it.
    */
   public SQLiteDatabase database;

   /** The instance in the logo role, shared by every screen and task that shows or stores logos. */
   private static DabDatabase logoStore;

   /**
    * The logo database (logos.db) of the app, made on first use with the application context and
    * its logos table set up. Logo methods run on this instance; the station tables (dab.db) live
    * in the DAB thread's own instance, since both roles keep their database in one field.
    */
   public static synchronized DabDatabase get(Context context) {
      // The method is synchronized on the class, so concurrent first calls share one instance, and
      // initLogosTable has run before any caller receives it.
      if (logoStore == null) {
         logoStore = new DabDatabase();
         logoStore.context = context.getApplicationContext();
         logoStore.initLogosTable();
      }
      return logoStore;
   }

   /**
    * Overwrites service row id with freshly scanned data, folds other rows with the same sid and
    * ecc into it, and moves linked sibling services when the frequency changed. Returns the number
    * of rows updated. It returns 0 when the id is -1, the row is missing or an exception occurs,
    * and -1 when the database is closed. Every write shares one transaction, so an exception, a -1
    * id or a missing row leaves the table as it was.
    */
   public int updateIfNewFreq(long id, DabSubChannelInfo info) {
      AppLog.info("DatabaseHelper/updateIfNewFreq: Updating _id=" + id + " with new data=" + info.toString());
      // The instance lock keeps this read, merge and write sequence from interleaving with the
      // other synchronized methods. A closed database skips everything and falls through to -1.
      synchronized (this) {
         if (this.database.isOpen()) {
            this.database.beginTransaction();
            try {
               // This early return and the one below leave the finally block to call
               // endTransaction without setTransactionSuccessful, so the transaction is rolled
               // back.
               if (id == -1L) {
                  AppLog.error("DatabaseHelper/updateIfNewFreq: Error - No record ID provided.");
                  return 0;
               }

               int favorite;
               boolean found;
               int oldFreq;
               int oldEid;
               try (Cursor cursor = this.database.rawQuery("SELECT fav, freq, eid FROM service WHERE _id=?",
                       new String[]{String.valueOf(id)})) {
                  // The old freq and eid are kept so that a frequency change can be detected after
                  // the update.
                  if (cursor != null && cursor.moveToFirst()) {
                     favorite = cursor.getInt(0);
                     oldFreq = cursor.getInt(1);
                     oldEid = cursor.getInt(2);
                     found = true;
                  } else {
                     favorite = 0;
                     found = false;
                     oldFreq = 0;
                     oldEid = 0;
                  }
               }

               if (!found) {
                  AppLog.error("DatabaseHelper/updateIfNewFreq: Record ID " + id + " not found!");
                  return 0;
               }

               // merge other rows of the same service into this one, keeping the best favourite slot
               String[] collisionArgs = {String.valueOf(info.mSID), String.valueOf(info.mECC & 0xff), String.valueOf(id)};
               try (Cursor collisions = this.database.rawQuery("SELECT _id, fav FROM service WHERE sid=? AND ecc=? AND _id != ?",
                       collisionArgs)) {
                  while (collisions != null && collisions.moveToNext()) {
                     long collisionId = collisions.getLong(0);
                     int collisionFavorite = collisions.getInt(1);
                     // Only positive slots count, and the smallest wins. A row with fav 3 meeting
                     // a duplicate with fav 1 keeps 1, and a row with fav 0 meeting a duplicate
                     // with fav 4 takes 4. A duplicate with fav 0 changes nothing, but each
                     // duplicate is deleted whatever its slot.
                     if (collisionFavorite > 0) {
                        if (favorite != 0) {
                           collisionFavorite = Math.min(favorite, collisionFavorite);
                        }
                        favorite = collisionFavorite;
                     }
                     this.database.delete("service", "_id=?", new String[]{String.valueOf(collisionId)});
                     AppLog.info("DatabaseHelper: Merged and deleted collision ID=" + collisionId);
                  }
               }

               ContentValues values = new ContentValues();
               values.put("sid", info.mSID);
               values.put("eid", info.mEID);
               values.put("freq", info.mFreq);
               // ECC is stored unsigned, so a byte of -31 is written as 225.
               values.put("ecc", info.mECC & 0xff);
               String label = info.mLabel;
               // Labels are trimmed, and a null label becomes an empty string.
               values.put("label", label != null ? label.trim() : "");
               String ensembleLabel = info.mEnsembleLabel;
               values.put("elabel", ensembleLabel != null ? ensembleLabel.trim() : "");
               values.put("ps", info.mPS);
               values.put("pty", info.mPty);
               values.put("bitrate", info.mBitrate);
               values.put("subid", info.mSubChannelId);
               values.put("scid", info.mSCID);
               // The merged slot is written, not info.mFavorite, so a rescan keeps the favourite
               // position the row already had.
               values.put("fav", favorite);
               byte type = info.mType;
               // A zero type leaves the stored type untouched.
               if (type != 0) {
                  values.put("type", type);
               }

               int updated = this.database.update("service", values, "_id=?", new String[]{String.valueOf(id)});
               // Sibling moves need a known old frequency; a row whose stored freq was 0 only gets
               // its own values replaced.
               if (updated > 0 && oldFreq != 0) {
                  int newFreq = info.mFreq;
                  if (oldFreq != newFreq) {
                     this.migrateSiblings(oldFreq, oldEid, newFreq, info.mEID, info.mECC);
                  }
               }

               this.database.setTransactionSuccessful();
               return updated;
            } catch (Exception e) {
               AppLog.error("DatabaseHelper/updateIfNewFreq Error: " + e.getMessage());
               return 0;
            } finally {
               this.database.endTransaction();
            }
         }
      }
      // Reached only when the database is not open.
      return -1;
   }

   /**
    * Adds a new service row without checking for an existing row with the same sid and ecc. The
    * label and ensemble label are trimmed, so both must be non-null.
    */
   public void insertService(DabSubChannelInfo info) {
      ContentValues values = new ContentValues();
      values.put("label", info.mLabel.trim());
      values.put("subid", info.mSubChannelId);
      values.put("bitrate", info.mBitrate);
      values.put("sid", info.mSID);
      values.put("freq", info.mFreq);
      values.put("pty", info.mPty);
      values.put("genre", info.mGenre);
      values.put("type", info.mType);
      values.put("abbreviated", info.mAbbreviatedFlag);
      values.put("eid", (int) info.mEID);
      values.put("ecc", info.mECC & 255);
      values.put("elabel", info.mEnsembleLabel.trim());
      values.put("scid", info.mSCID);
      values.put("ps", info.mPS);
      values.put("fav", info.mFavorite);
      this.database.insert("service", null, values);
   }

   /**
    * Records that ensemble eid with this ecc is received on freq. The table keeps one row per
    * (ecc, eid, freq), and source says where the fact came from.
    */
   public void insertEid(byte ecc, int freq, int source, short eid) {
      ContentValues values = new ContentValues();
      values.put("ecc", ecc & 255);
      values.put("eid", eid);
      values.put("freq", freq);
      values.put("source", source);
      int conflictAlgorithm;
      // Rows from source 1 overwrite an existing row with the same unique key, while rows from
      // other sources leave it untouched. The statement-level choice overrides the ON CONFLICT
      // IGNORE declared on the table.
      if(source == 1) {
         conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
      } else {
         conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
      }

      this.database.insertWithOnConflict("eid", null, values, conflictAlgorithm);
   }

   /**
    * Adds a link from service sid to sidAlt in ensemble eid, with its link type, its source and a
    * source_id that callers pack from an ecc and eid pair. Source 1 overwrites a matching row and
    * other sources defer to it, as in insertEid. Returns 1 when the insert gives a row id and 0
    * when it gives -1, so syncSfDataBatch can add up the results.
    */
   public int insertSid(byte ecc, int sid, int sidAlt, short eid, int linkType, int source, int sourceId) {
      ContentValues values = new ContentValues();
      values.put("ecc", ecc & 255);
      values.put("sid", sid);
      values.put("eid", eid);
      values.put("sid_alt", sidAlt);
      values.put("link_type", linkType);
      values.put("source", source);
      values.put("source_id", sourceId);
      values.put("last_updated", System.currentTimeMillis());
      int conflictAlgorithm;
      if(source == 1) {
         conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
      } else {
         conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
      }

      int inserted;
      if(this.database.insertWithOnConflict("sid", null, values, conflictAlgorithm) != -1L) {
         inserted = 1;
      } else {
         inserted = 0;
      }

      return inserted;
   }

   /**
    * Moves services that shared the old ensemble over to the new one. Each distinct sid on
    * oldFreq, oldEid and ecc is looked up in the linkage graph. If one of its alternatives is an
    * implicit link (type 0) to exactly newFreq and newEid, every service row with that sid and ecc
    * gets the new freq and eid. It runs inside updateIfNewFreq's transaction, after the updated
    * row already carries the new values, so that row no longer matches the query.
    */
   public void migrateSiblings(int oldFreq, int oldEid, int newFreq, int newEid, byte ecc) {
      int eccValue = ecc & 255;
      try (Cursor cursor = this.database.rawQuery("SELECT DISTINCT sid, label FROM service WHERE freq=? AND eid=? AND ecc=?",
              new String[]{String.valueOf(oldFreq), String.valueOf(oldEid), String.valueOf(eccValue)})) {
         while (cursor != null && cursor.moveToNext()) {
            int sid = cursor.getInt(0);
            String label = cursor.getString(1);
            // Alternatives on oldFreq are excluded, because the services are being moved away from
            // there.
            ArrayList alternatives = this.getSidAlternatives(ecc, sid, oldFreq);
            AppLog.info(String.format("DatabaseHelper/migrateSiblings: found %d alternatives for ecc=0x%02X sid=0x%04X", alternatives.size(), eccValue, sid));
            int size = alternatives.size();
            for (int index = 0; index < size; index++) {
               Linkage linkage = (Linkage) alternatives.get(index);
               AppLog.info(String.format("DatabaseHelper/migrateSiblings: comparing Type=%d (Need Implicit=%d) | Freq=%d (New=%d) | EID=0x%04X (New=0x%04X)", linkage.linkType, 0, linkage.frequency, newFreq, (int) linkage.eid, newEid));
               // Only the first matching alternative is used; the break allows one update per sid.
               if (linkage.linkType == 0 && linkage.frequency == newFreq && linkage.eid == newEid) {
                  AppLog.info(String.format("DatabaseHelper/migrateSiblings: Moving sibling \'%s\' (SID 0x%04X) to Freq %d, EID 0x%04X", label, sid, newFreq, newEid));
                  ContentValues values = new ContentValues();
                  values.put("freq", newFreq);
                  values.put("eid", newEid);
                  // The update matches on sid and ecc only, so copies of the service on any
                  // frequency move, not just the one on oldFreq.
                  this.database.update("service", values, "sid=? AND ecc=?", new String[]{String.valueOf(sid), String.valueOf(eccValue)});
                  break;
               }
            }
         }
      }
   }

   /**
    * Writes a logo image as a PNG to logos/<type folder>/<LogoRecord file name> under
    * FileUtils.filesDir, then records it in the logos table. Either the drawable or the bitmap
    * must be given. Returns true only when both the PNG write and saveLogoRecord succeed. A
    * directory that is missing and cannot be made, an unknown type or an IOException gives false.
    */
   public boolean saveLogo(BitmapDrawable drawable, Bitmap bitmap, int sid, byte ecc, LogoType type) {
      boolean saved = false;
      if(drawable == null && bitmap == null) {
         return false;
      }

      File logosDir = new File(FileUtils.filesDir, "logos");
      if(!logosDir.exists() && !logosDir.mkdirs()) {
         AppLog.info("LogoDb: directory logos does not exist and cannot be created");
         return false;
      }

      String typeDirName;
      // The folder is chosen by the constant's position in LogoType, so reordering that enum
      // changes which folder each type uses.
      switch(type.ordinal()) {
      case 0:
         typeDirName = "mot";
         break;
      case 1:
         typeDirName = "import";
         break;
      case 2:
         typeDirName = "radiodns";
         break;
      case 3:
         typeDirName = "web";
         break;
      default:
         AppLog.info("LogoDb: logo type " + type + " is unknown");
         return false;
      }

      File typeDir = new File(logosDir.getAbsolutePath(), typeDirName);
      if(!typeDir.exists() && !typeDir.mkdirs()) {
         AppLog.info("LogoDb: directory " + typeDirName + " does not exist and cannot be created");
         return false;
      }

      LogoRecord record = new LogoRecord();
      record.sid = sid;
      record.ecc = ecc;
      record.type = type;
      // When both are given, the bitmap is used and the drawable is ignored.
      if(bitmap == null) {
         bitmap = drawable.getBitmap();
      }

      File logoFile = new File(typeDir, record.fileName());
      if(logoFile.exists()) {
         logoFile.delete();
      }

      try {
         FileOutputStream stream = new FileOutputStream(logoFile);
         try {
            // PNG is lossless, so the quality value of 100 has no effect.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            AppLog.info("LogoDb: bitmap compress result " + saved);
         } finally {
            // closed on a failed compress too
            stream.close();
         }
         // The database row is written only after a successful compress.
         if(saved) {
            return this.saveLogoRecord(record);
         }
         return saved;
      } catch (IOException e) {
         e.printStackTrace();
         return saved;
      }
   }

   /**
    * Deletes linkages from both the sid and eid tables. With a source, only rows from that source
    * and rows whose eid is -1 are removed; with null, both tables are emptied.
    */
   public void clearLinkages(Integer source) {
      String where;
      if(source != null) {
         where = " WHERE source=" + source + " OR eid=-1";
      } else {
         where = "";
      }

      this.database.execSQL("DELETE FROM sid" + where);
      this.database.execSQL("DELETE FROM eid" + where);
   }

   /**
    * Within one transaction, replaces the linkage rows that the ensemble identified by ecc and eid
    * reported for its services, using the first count entries of the array. Each kept entry adds
    * an eid row for the target ensemble and a sid row, both with source 2, and an existing row
    * with the same key blocks either one. Returns how many sid rows were inserted, or 0 if any
    * step threw.
    */
   public int syncSfDataBatch(byte ecc, short eid, SfDataDab[] entries, int count) {
      // source_id packs the sending ensemble into one int: ecc 0xE1 with eid 0x1234 gives
      // 0xE11234. Masking the short eid stops a value such as 0xC123 from sign-extending over the
      // ecc bits.
      int sourceId = (ecc & 255) << 16 | eid & 0xffff;
      HashSet<Integer> clearedSids = new HashSet<>();
      this.database.beginTransaction();
      int inserted;

      try {
         inserted = 0;
         try {
            // count must not exceed entries.length.
            for(int index = 0; index < count; ++index) {
               SfDataDab entry = entries[index];
               int serviceId = entry.getServiceId();
               int serviceIdAlt = entry.getServiceIdAlt();
               int linkType = entry.getLinkType();
               Log.i("Dabdream", String.format("DatabaseHelper/syncSfDataBatch: [%d/%d] sid=0x%04X, altSId=0x%04X, targetEid=0x%04X, targetEcc=0x%02X, freq=%d, type=%d", index + 1, count, serviceId, serviceIdAlt, entry.getEnsembleId(), entry.getEccInt(), entry.getFrequency(), linkType));
               // An entry is skipped only when its link type is 1 or 2 and it names no alternative
               // service (serviceIdAlt 0); every other entry is stored.
               if(linkType != 1 && linkType != 2 || serviceIdAlt != 0) {
                  // old linkages of this service from this source are replaced once per batch
                  if(!clearedSids.contains(serviceId)) {
                     // Implicit type 0 rows survive this delete. Remembering the service in
                     // clearedSids keeps later entries of the same service from deleting rows this
                     // batch has just inserted.
                     this.database.delete("sid", "source_id = ? AND sid = ? AND source = ? AND link_type != ?", new String[]{String.valueOf(sourceId), String.valueOf(serviceId), String.valueOf(2), String.valueOf(0)});
                     clearedSids.add(serviceId);
                  }

                  byte entryEcc = entry.getEcc();
                  short ensembleId = entry.getEnsembleId();
                  // The eid row gives the target ensemble a frequency, which getSidAlternatives
                  // needs in order to join the sid row to a frequency.
                  this.insertEid(entryEcc, entry.getFrequency(), 2, ensembleId);
                  inserted += this.insertSid(entry.getEcc(), serviceId, serviceIdAlt, entry.getEnsembleId(), linkType, 2, sourceId);
               }
            }

            // An exception skips this call, so endTransaction rolls the whole batch back, and
            // nothing stored is reported.
            this.database.setTransactionSuccessful();
         } catch (Exception e) {
            AppLog.error("DatabaseHelper/syncSfDataBatch: Error: " + e.getMessage());
            inserted = 0;
         }
      } finally {
         this.database.endTransaction();
      }

      return inserted;
   }

   /**
    * Returns every service row as a DabSubChannelInfo, sorted by label without regard to case. It
    * opens dab.db itself if the handle is closed, and unlike getFavouriteServices it takes no
    * lock.
    */
   public ArrayList getAllServices() {
      ArrayList services = new ArrayList();
      if(!this.database.isOpen()) {
         this.openDatabase();
      }

      Cursor cursor = null;

      try {
         // SQLite's NOCASE folds only ASCII letters, so accented labels still sort by case.
         cursor = this.database.rawQuery("SELECT * FROM service ORDER BY label COLLATE NOCASE ASC", null);

         while(cursor.moveToNext()) {
            DabSubChannelInfo info = new DabSubChannelInfo();
            info.mId = cursor.getLong(cursor.getColumnIndex("_id"));
            info.mLabel = cursor.getString(cursor.getColumnIndex("label"));
            info.mSubChannelId = (byte)cursor.getInt(cursor.getColumnIndex("subid"));
            info.mBitrate = cursor.getInt(cursor.getColumnIndex("bitrate"));
            info.mSID = cursor.getInt(cursor.getColumnIndex("sid"));
            info.mFreq = cursor.getInt(cursor.getColumnIndex("freq"));
            info.mPty = (byte)cursor.getInt(cursor.getColumnIndex("pty"));
            info.mGenre = cursor.getString(cursor.getColumnIndex("genre"));
            info.mType = (byte)cursor.getInt(cursor.getColumnIndex("type"));
            info.mAbbreviatedFlag = (byte)cursor.getInt(cursor.getColumnIndex("abbreviated"));
            info.mEID = (short)cursor.getInt(cursor.getColumnIndex("eid"));
            info.mECC = (byte)cursor.getInt(cursor.getColumnIndex("ecc"));
            info.mEnsembleLabel = cursor.getString(cursor.getColumnIndex("elabel"));
            info.mSCID = cursor.getInt(cursor.getColumnIndex("scid"));
            info.mPS = cursor.getInt(cursor.getColumnIndex("ps"));
            info.mFavorite = cursor.getInt(cursor.getColumnIndex("fav"));
            services.add(info);
         }
      } catch (Throwable e) {
         if(cursor != null) {
            cursor.close();
         }

         throw e;
      }

      cursor.close();
      return services;
   }

   /**
    * Returns only services with a favourite slot above 0, lowest slot first. It reads under the
    * instance lock, so it cannot interleave with updateIfNewFreq's merge.
    */
   public ArrayList getFavouriteServices() {
      ArrayList services = new ArrayList();
      synchronized(this) {
         Cursor cursor = null;

         try {
            cursor = this.database.rawQuery("SELECT * FROM service where fav>0 ORDER BY fav", null);

            while(cursor.moveToNext()) {
               DabSubChannelInfo info = new DabSubChannelInfo();
               info.mId = cursor.getLong(cursor.getColumnIndex("_id"));
               info.mLabel = cursor.getString(cursor.getColumnIndex("label"));
               info.mSubChannelId = (byte)cursor.getInt(cursor.getColumnIndex("subid"));
               info.mBitrate = cursor.getInt(cursor.getColumnIndex("bitrate"));
               info.mSID = cursor.getInt(cursor.getColumnIndex("sid"));
               info.mFreq = cursor.getInt(cursor.getColumnIndex("freq"));
               info.mPty = (byte)cursor.getInt(cursor.getColumnIndex("pty"));
               info.mGenre = cursor.getString(cursor.getColumnIndex("genre"));
               info.mType = (byte)cursor.getInt(cursor.getColumnIndex("type"));
               info.mAbbreviatedFlag = (byte)cursor.getInt(cursor.getColumnIndex("abbreviated"));
               info.mEID = (short)cursor.getInt(cursor.getColumnIndex("eid"));
               info.mECC = (byte)cursor.getInt(cursor.getColumnIndex("ecc"));
               info.mEnsembleLabel = cursor.getString(cursor.getColumnIndex("elabel"));
               info.mSCID = cursor.getInt(cursor.getColumnIndex("scid"));
               info.mPS = cursor.getInt(cursor.getColumnIndex("ps"));
               info.mFavorite = cursor.getInt(cursor.getColumnIndex("fav"));
               services.add(info);
            }
         } catch (Throwable e) {
            if(cursor != null) {
               cursor.close();
            }

            throw e;
         }

         cursor.close();
      }
      return services;
   }

   /**
    * Overwrites every column of row id from info, with no lock or transaction. Unlike
    * insertService, labels are not trimmed, and null labels and genre are stored as empty strings.
    */
   public void updateService(long id, DabSubChannelInfo info) {
      ContentValues values = new ContentValues();
      String label = info.mLabel;
      values.put("label", label == null ? "" : label);
      String ensembleLabel = info.mEnsembleLabel;
      values.put("elabel", ensembleLabel == null ? "" : ensembleLabel);
      values.put("sid", info.mSID);
      values.put("ecc", info.mECC & 255);
      values.put("eid", info.mEID);
      values.put("freq", info.mFreq);
      values.put("subid", info.mSubChannelId);
      values.put("scid", info.mSCID);
      values.put("bitrate", info.mBitrate);
      values.put("type", info.mType);
      values.put("ps", info.mPS);
      values.put("pty", info.mPty);
      String genre = info.mGenre;
      values.put("genre", genre != null ? genre : "");
      values.put("abbreviated", info.mAbbreviatedFlag);
      values.put("fav", info.mFavorite);
      this.database.update("service", values, "_id=?", new String[]{String.valueOf(id)});
   }

   /**
    * Removes the logos row for sid and ecc with type fixed to MOT; rows of other types and the
    * image file on disk stay.
    */
   public void deleteLogo(int sid, byte ecc) {
      LogoType type = LogoType.MOT;
      synchronized(this) {
         if(!this.openLogoDatabase().isOpen()) {
            this.initLogosTable();
         }

         Object[] args = new Object[3];
         String typeName = LogoRecord.typeName(type);
         args[0] = sid;
         args[1] = ecc;
         args[2] = typeName;
         // %d formats the signed byte, so an ecc of 0xE1 is written as -31. This matches how
         // saveLogoRecord stores ecc and getLogoRecord looks it up in this table, unlike the
         // unsigned ecc of the station tables.
         String sql = String.format("DELETE FROM 'logos' where sid=%d AND ecc=%d AND type='%s'", args);
         this.openLogoDatabase().execSQL(sql);
      }
   }

   /**
    * Finds other frequencies on which service sid with this ecc can be received, leaving out
    * excludedFreq, and returns them as a sorted list of Linkage entries. It first walks the sid
    * table breadth-first from sid for at most five rounds. The walk collects every service
    * reachable through links and, for each linked pair, the smallest link type seen. It then joins
    * the collected services with the eid table to get frequencies and keeps only services with a
    * direct link to sid.
    */
   public ArrayList getSidAlternatives(byte ecc, int sid, int excludedFreq) {
      HashSet<Integer> visited = new HashSet<>();
      HashMap<String, Integer> pairLinkTypes = new HashMap<>();
      HashSet<Integer> pending = new HashSet<>();
      pending.add(sid);
      // The transaction only groups the read queries; nothing is written.
      this.database.beginTransaction();

      try {
         // follow the linkage graph at most five steps away from the starting service
         for(int depth = 0; !pending.isEmpty() && depth < 5; ++depth) {
            // Each round expands only services not yet visited, so a cycle in the links ends the
            // walk early.
            pending.removeAll(visited);
            if(pending.isEmpty()) {
               break;
            }

            visited.addAll(pending);
            StringBuilder builder = new StringBuilder();
            for(Integer id : pending) {
               if(builder.length() > 0) {
                  builder.append(",");
               }

               builder.append(id);
            }

            String ids = builder.toString();
            pending = new HashSet<>();
            // A row matches whether the service appears as sid or as sid_alt, so links are
            // followed in both directions.
            String query = "SELECT sid, sid_alt, link_type FROM sid WHERE ecc=? AND (sid IN (" + ids + ") OR sid_alt IN (" + ids + "))";
            try (Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(ecc & 255)})) {
               if(cursor != null && cursor.moveToFirst()) {
                  do {
                     int linkedSid = cursor.getInt(0);
                     int altSid = cursor.getInt(1);
                     int linkType = cursor.getInt(2);
                     // Rows with a zero on either side, such as the implicit rows from
                     // restoreImplicitLinkages with sid_alt 0, neither extend the walk nor record
                     // a pair type.
                     if(linkedSid != 0 && altSid != 0) {
                        // The key ignores direction, so sids 8194 and 4097 give "4097_8194" either
                        // way. When several types link the same pair, the smallest is kept.
                        String pairKey = Math.min(linkedSid, altSid) + "_" + Math.max(linkedSid, altSid);
                        if(!pairLinkTypes.containsKey(pairKey) || linkType < pairLinkTypes.get(pairKey).intValue()) {
                           pairLinkTypes.put(pairKey, linkType);
                        }

                        if(!visited.contains(linkedSid)) {
                           pending.add(linkedSid);
                        }

                        if(!visited.contains(altSid)) {
                           pending.add(altSid);
                        }
                     }
                  } while(cursor.moveToNext());
               }
            }
         }

         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      if(visited.isEmpty()) {
         return new ArrayList();
      }

      StringBuilder builder = new StringBuilder();
      for(Integer id : visited) {
         if(builder.length() > 0) {
            builder.append(",");
         }

         builder.append(id);
      }

      // visited always holds sid itself, so the start service's own ensembles can appear unless
      // they sit on excludedFreq. Only services found in the sid column are returned here.
      String query = "SELECT DISTINCT s.sid, s.eid, e.freq, s.link_type, s.source FROM sid s INNER JOIN eid e ON s.eid = e.eid AND s.ecc = e.ecc WHERE s.sid IN (" + builder.toString() + ") AND s.ecc=" + (ecc & 255) + " AND e.freq != " + excludedFreq;
      HashMap<Integer, Linkage> bestByFreq = new HashMap<>();
      HashMap<Integer, Linkage> explicitByFreq = new HashMap<>();
      try (Cursor cursor = this.database.rawQuery(query, null)) {
         if(cursor != null && cursor.moveToFirst()) {
            int sidColumn = cursor.getColumnIndexOrThrow("sid");
            int freqColumn = cursor.getColumnIndexOrThrow("freq");
            int eidColumn = cursor.getColumnIndexOrThrow("eid");
            int sourceColumn = cursor.getColumnIndexOrThrow("source");
            // 99 lies above any link type expected here, so the first kept row sets the level.
            int bestLinkType = 99;

            do {
               int linkedSid = cursor.getInt(sidColumn);
               int freq = cursor.getInt(freqColumn);
               short eid = (short)cursor.getInt(eidColumn);
               int source = cursor.getInt(sourceColumn);
               int linkType;
               // The start service counts as type 0. Any other service takes the type of its
               // direct pair with sid, or 2 when the two are linked only through others, and type
               // 2 rows are then dropped. For example, sid 4097 linked to 8194 with type 1 gives
               // 8194 type 1, while a 12291 reached only through 8194 gets 2 and is left out.
               if(linkedSid == sid) {
                  linkType = 0;
               } else {
                  linkType = pairLinkTypes.getOrDefault(Math.min(sid, linkedSid) + "_" + Math.max(sid, linkedSid), 2);
               }

               if(linkType != 2) {
                  // Rows from source 1 are kept per frequency whatever their type.
                  if(source == 1) {
                     explicitByFreq.put(freq, new Linkage(eid, freq, linkType, linkedSid));
                  }

                  // keep only the alternatives with the closest link type
                  if(linkType < bestLinkType) {
                     // A smaller type discards everything gathered so far. An equal type adds or
                     // replaces the entry for that frequency, so each frequency holds one Linkage,
                     // the last one read.
                     bestByFreq.clear();
                     bestByFreq.put(freq, new Linkage(eid, freq, linkType, linkedSid));
                     bestLinkType = linkType;
                  } else if(linkType == bestLinkType) {
                     bestByFreq.put(freq, new Linkage(eid, freq, linkType, linkedSid));
                  }
               }
            } while(cursor.moveToNext());
         }
      }

      // Source 1 entries win on any frequency both maps share, and they add back frequencies that
      // the best-type pick had dropped.
      bestByFreq.putAll(explicitByFreq);
      ArrayList alternatives = new ArrayList(bestByFreq.values());
      Collections.sort(alternatives, new SearchTolerance(5));
      AppLog.info("DatabaseHelper/getSidLinkages: Returning " + alternatives.size() + " sorted alternatives");
      return alternatives;
   }

   /**
    * Looks up the logos row for sid, ecc and type and turns it back into a LogoRecord, or returns
    * null when no row matches. ecc is passed as its signed text, as saveLogoRecord stores it. If
    * several rows match, only the first is read.
    */
   public LogoRecord getLogoRecord(int sid, byte ecc, LogoType type) {
      synchronized(this) {
         String[] args = new String[3];
         String typeName = LogoRecord.typeName(type);
         args[0] = String.valueOf(sid);
         args[1] = String.valueOf(ecc);
         args[2] = typeName;
         LogoRecord record = null;
         Cursor cursor = null;

         try {
            cursor = this.openLogoDatabase().rawQuery("SELECT * FROM logos WHERE sid=? AND ecc=? AND type=?", args);
            if(cursor.getCount() > 0) {
               cursor.moveToFirst();
               record = new LogoRecord();
               record.sid = cursor.getInt(cursor.getColumnIndex("sid"));
               record.ecc = (byte)cursor.getInt(cursor.getColumnIndex("ecc"));
               String storedType = cursor.getString(cursor.getColumnIndex("type"));
               // A type string outside the four known names leaves record.type as LogoRecord sets
               // it.
               switch(storedType) {
               case "IMPORT":
                  record.type = LogoType.IMPORT;
                  break;
               case "MOT":
                  record.type = LogoType.MOT;
                  break;
               case "WEB":
                  record.type = LogoType.WEB;
                  break;
               case "RADIODNS":
                  record.type = LogoType.RADIODNS;
                  break;
               default:
                  break;
               }

               record.file = cursor.getString(cursor.getColumnIndex("file"));
            }
         } catch (Throwable e) {
            if(cursor != null) {
               cursor.close();
            }

            throw e;
         }

         cursor.close();
         return record;
      }
   }

   /**
    * Returns a service's logo as a BitmapDrawable loaded from its file, or null. With a type, only
    * that type is tried. With null, MOT, IMPORT and RADIODNS are tried in that order, and the
    * first whose row points to an existing file wins; WEB logos are found only when asked for by
    * type.
    */
   public BitmapDrawable getLogo(int sid, byte ecc, LogoType type) {
      synchronized(this) {
         LogoType[] types = {LogoType.MOT, LogoType.IMPORT, LogoType.RADIODNS};
         if(type != null) {
            types = new LogoType[]{type};
         }

         BitmapDrawable drawable = null;
         for(LogoType candidate : types) {
            LogoRecord record = this.getLogoRecord(sid, ecc, candidate);
            if(record != null) {
               String path = record.filePath();
               if(path != null) {
                  if(new File(path).exists()) {
                     // The drawable decodes the file at path using the app's resources.
                     drawable = new BitmapDrawable(this.context.getResources(), path);
                  } else {
                     AppLog.info("LogoDb: file does not exist: " + path);
                     drawable = null;
                  }

                  if(drawable != null) {
                     return drawable;
                  }
               }
            }
         }

         return drawable;
      }
   }

   /**
    * Opens logos.db only while the field is empty. Otherwise it returns whatever the field holds,
    * which is dab.db if openDatabase ran on this instance.
    */
   public SQLiteDatabase openLogoDatabase() {
      if(this.database == null) {
         this.database = SQLiteDatabase.openOrCreateDatabase(this.context.getFilesDir().getAbsoluteFile() + "/logos.db", null);
      }

      return this.database;
   }

   /**
    * Rebuilds linkage rows from the service table. It adds one implicit sid row (sid_alt 0,
    * link_type 0, source 1) per distinct service and ensemble, and one eid row (source 1) per
    * distinct ensemble and frequency. INSERT OR IGNORE keeps existing rows with the same key, and
    * failures are only logged.
    */
   public void restoreImplicitLinkages() {
      AppLog.info("DatabaseHelper/fillSidFromService: restoring implicit linkages from service list...");
      // source_id is packed as in syncSfDataBatch, but from the service's own ensemble. For
      // example, ecc 226 and a stored eid of -16093 give (226 << 16) | 0xC123 = 0xE2C123, the mask
      // undoing the sign of the short eid. All rows get the same timestamp.
      String sql = "INSERT OR IGNORE INTO sid (ecc, sid, sid_alt, eid, link_type, source, source_id, last_updated) SELECT DISTINCT ecc, sid, 0, eid, 0, 1, ((ecc & 0xFF) << 16) | (eid & 0xFFFF), " + System.currentTimeMillis() + " FROM service WHERE sid != 0 AND eid != 0";

      try {
         this.database.execSQL(sql);
         AppLog.info("DatabaseHelper/fillSidFromService: SID restoration complete.");
         this.database.execSQL("INSERT OR IGNORE INTO eid (ecc, eid, freq, source) SELECT DISTINCT ecc, eid, freq, 1 FROM service WHERE eid != 0 AND freq != 0");
         AppLog.info("DatabaseHelper/fillSidFromService: EID restoration complete.");
         try (Cursor cursor = this.database.rawQuery("SELECT count(*) FROM eid", null)) {
            if(cursor != null && cursor.moveToFirst()) {
               AppLog.info("DatabaseHelper/fillSidFromService: Mapped " + cursor.getInt(0) + " frequencies.");
            }
         }
      } catch (Exception e) {
         AppLog.error("DatabaseHelper/fillSidFromService: Failed: " + e.getMessage());
      }
   }

   /**
    * Opens logos.db and brings its logos table to the layout recorded as dbVersionLogo 3 in
    * AppSettings.store. A database with exactly one table is taken as new and gets the table. At
    * version 2 the table is rebuilt with its rows kept, and any other version except 3 loses its
    * rows. Runs under the instance lock.
    */
   public void initLogosTable() {
      synchronized(this) {
         SQLiteDatabase logoDatabase = this.openLogoDatabase();
         Cursor tables = logoDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
         int tableCount;
         try {
            tableCount = tables.getCount();
         } catch (Throwable e) {
            tables.close();
            throw e;
         }

         tables.close();
         if(tableCount == 1) {
            logoDatabase.execSQL("CREATE TABLE logos (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, sid INTEGER, ecc INTEGER, type TEXT)");
            // Recording version 3 here means later starts go through none of the branches.
            AppSettings.store.putInt("dbVersionLogo", 3);
            AppLog.info("LogoDb: db created");
         } else if(AppSettings.store.getInt("dbVersionLogo") == 2) {
            // rebuild the table, storing the generated file name for each logo
            Cursor cursor = null;
            try {
               cursor = this.openLogoDatabase().rawQuery("SELECT * FROM 'logos'", null);
               // With no rows the table is left as it is and only the version is raised.
               if(cursor.getCount() > 0) {
                  ArrayList records = new ArrayList();
                  boolean hasRow = cursor.moveToFirst();
                  while(hasRow) {
                     LogoRecord record = new LogoRecord();
                     record.sid = cursor.getInt(cursor.getColumnIndex("sid"));
                     record.ecc = (byte)cursor.getInt(cursor.getColumnIndex("ecc"));
                     String storedType = cursor.getString(cursor.getColumnIndex("type"));
                     switch(storedType) {
                     case "IMPORT":
                        record.type = LogoType.IMPORT;
                        break;
                     case "MOT":
                        record.type = LogoType.MOT;
                        break;
                     case "WEB":
                        record.type = LogoType.WEB;
                        break;
                     case "RADIODNS":
                        record.type = LogoType.RADIODNS;
                        break;
                     default:
                        break;
                     }

                     record.file = cursor.getString(cursor.getColumnIndex("file"));
                     records.add(record);
                     hasRow = cursor.moveToNext();
                  }

                  // Rows were read into memory before the drop, so they survive the rebuild.
                  logoDatabase.execSQL("DROP TABLE IF EXISTS logos");
                  logoDatabase.execSQL("CREATE TABLE logos (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, sid INTEGER, ecc INTEGER, type TEXT)");
                  int size = records.size();
                  for(int index = 0; index < size; index++) {
                     LogoRecord record = (LogoRecord)records.get(index);
                     ContentValues values = new ContentValues();
                     values.put("sid", record.sid);
                     values.put("ecc", record.ecc);
                     values.put("type", LogoRecord.typeName(record.type));
                     values.put("file", record.fileName());
                     this.openLogoDatabase().insert("logos", null, values);
                  }
               }
            } catch (Throwable e) {
               if(cursor != null) {
                  cursor.close();
               }

               throw e;
            }

            cursor.close();
            AppSettings.store.putInt("dbVersionLogo", 3);
         } else if(AppSettings.store.getInt("dbVersionLogo") != 3) {
            logoDatabase.execSQL("DROP TABLE IF EXISTS logos");
            logoDatabase.execSQL("CREATE TABLE logos (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, sid INTEGER, ecc INTEGER, type TEXT)");
            AppSettings.store.putInt("dbVersionLogo", 3);
         }

         if(logoDatabase.isOpen()) {
            AppLog.info("LogoDb: db opened");
         } else {
            AppLog.info("LogoDb: db NOT open !!");
         }
      }
   }

   /**
    * Writes the row for a logo: it updates any existing rows with the same sid, ecc and type, or
    * inserts one when none matched. Returns true when a row was updated or inserted, and false
    * when the insert fails.
    */
   public boolean saveLogoRecord(LogoRecord record) {
      boolean saved;
      synchronized(this) {
         if(!this.openLogoDatabase().isOpen()) {
            this.initLogosTable();
         }

         Object[] args = new Object[4];
         ContentValues values = new ContentValues();
         values.put("sid", record.sid);
         values.put("ecc", record.ecc);
         values.put("type", LogoRecord.typeName(record.type));
         values.put("file", record.fileName());
         // ecc is formatted signed here, matching the signed byte stored through values.
         String where = String.format("sid=%d AND ecc=%d AND type='%s'", record.sid, record.ecc, record.type);
         int updated = this.openLogoDatabase().update("logos", values, where, null);
         args[0] = updated;
         args[1] = record.sid;
         args[2] = record.ecc;
         args[3] = record.type;
         AppLog.info(String.format("LogoDb: db updated %d rows for sid=%s ecc=%s type=%s", args));
         if(updated == 0) {
            if(this.openLogoDatabase().insert("logos", null, values) == -1L) {
               AppLog.error("LogoDb: failed to insert logo to db");
               saved = false;
            } else {
               AppLog.info("LogoDb: new logo inserted");
               saved = true;
            }
         } else {
            saved = true;
         }
      }

      return saved;
   }

   /**
    * Opens dab.db into the database field and brings its tables to schema 18, recorded as
    * dbVersion in AppSettings.store. Depending on the stored version, it creates, converts, or
    * drops and recreates the service, eid and sid tables. Only a database already at 18 is left
    * untouched.
    */
   public void openDatabase() {
      AppLog.info("DatabaseHelper/openDatabase: open db");
      String path = this.context.getFilesDir().getAbsolutePath() + "/dab.db";
      // Replaces whatever handle the field held.
      this.database = SQLiteDatabase.openOrCreateDatabase(path, null);
      Cursor cursor = null;

      int tableCount;
      try {
         cursor = this.database.rawQuery("select * from sqlite_master where type='table'", null);
         tableCount = cursor.getCount();
      } catch (Throwable e) {
         if(cursor != null) {
            cursor.close();
         }

         throw e;
      }

      cursor.close();
      // set when the tables have to be dropped and created again
      boolean rebuild = true;
      // Exactly one table is treated as a new database: the three tables and the index are
      // created, and the version is set to 18 without going through the rebuild.
      if(tableCount == 1) {
         AppLog.info("DatabaseHelper: create db");
         this.database.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, subid INTEGER, bitrate INTEGER, sid INTEGER, freq INTEGER, pty INTEGER, genre TEXT, type INTEGER, abbreviated INTEGER, eid INTEGER, ecc INTEGER, elabel TEXT, scid INTEGER, ps INTEGER, fav INTEGER)");
         // These UNIQUE keys decide which rows insertEid and insertSid treat as conflicts.
         this.database.execSQL("CREATE TABLE eid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, eid INTEGER, freq INTEGER, source INTEGER, UNIQUE(ecc, eid, freq) ON CONFLICT IGNORE)");
         this.database.execSQL("CREATE TABLE sid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, sid INTEGER, sid_alt INTEGER, eid INTEGER, link_type INTEGER DEFAULT 0, source INTEGER, source_id INTEGER, last_updated INTEGER, UNIQUE(ecc, sid, sid_alt, eid, link_type) ON CONFLICT IGNORE)");
         // The index covers the source_id and sid columns that syncSfDataBatch's delete filters
         // on.
         this.database.execSQL("CREATE INDEX idx_sf_cleanup ON sid (source_id, sid)");
         AppSettings.store.putInt("dbVersion", 18);
         rebuild = false;
      } else if(AppSettings.store.getInt("dbVersion") == 17) {
         AppLog.info("DatabaseHelper: Migrating ECC values from signed to unsigned (v17 -> v18)");
         this.database.beginTransaction();

         try {
            this.database.execSQL("UPDATE service SET ecc = CASE WHEN ecc < 0 THEN ecc + 256 ELSE ecc END WHERE ecc < 0");
            // This update has no WHERE, so every row's source_id is recomputed from that row's own
            // ecc and eid.
            this.database.execSQL("UPDATE sid SET ecc = CASE WHEN ecc < 0 THEN ecc + 256 ELSE ecc END, source_id = ((CASE WHEN ecc < 0 THEN ecc + 256 ELSE ecc END) << 16) | (eid & 0xFFFF)");
            this.database.execSQL("UPDATE eid SET ecc = CASE WHEN ecc < 0 THEN ecc + 256 ELSE ecc END WHERE ecc < 0");
            this.database.setTransactionSuccessful();
            AppLog.info("DatabaseHelper: ECC migration completed successfully");
            rebuild = false;
         } catch (Exception e) {
            AppLog.error("DatabaseHelper: ECC migration failed: " + e.getMessage());
         } finally {
            this.database.endTransaction();
         }

         // A failed conversion leaves rebuild true, so the tables are dropped and recreated below.
         if(!rebuild) {
            AppSettings.store.putInt("dbVersion", 18);
         }
      } else if(AppSettings.store.getInt("dbVersion") >= 8 && AppSettings.store.getInt("dbVersion") < 17) {
         this.database.beginTransaction();

         try {
            this.database.execSQL("UPDATE service SET ecc = CASE WHEN ecc < 0 THEN ecc + 256 ELSE ecc END WHERE ecc < 0");
            this.database.execSQL("DROP TABLE IF EXISTS sid");
            this.database.execSQL("CREATE TABLE sid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, sid INTEGER, sid_alt INTEGER, eid INTEGER, link_type INTEGER DEFAULT 0, source INTEGER, source_id INTEGER, last_updated INTEGER, UNIQUE(ecc, sid, sid_alt, eid, link_type) ON CONFLICT IGNORE)");
            this.database.execSQL("CREATE INDEX idx_sf_cleanup ON sid (source_id, sid)");
            this.database.execSQL("DROP TABLE IF EXISTS eid");
            this.database.execSQL("CREATE TABLE eid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, eid INTEGER, freq INTEGER, source INTEGER, UNIQUE(ecc, eid, freq) ON CONFLICT IGNORE)");
            // This runs inside the open transaction, and because it catches its own errors, they
            // do not stop the commit.
            this.restoreImplicitLinkages();
            this.database.setTransactionSuccessful();
            rebuild = false;
         } catch (Exception e) {
            AppLog.error("DatabaseHelper: Migration from v8-16 failed: " + e.getMessage());
         } finally {
            this.database.endTransaction();
         }

         if(!rebuild) {
            AppSettings.store.putInt("dbVersion", 18);
         }
      } else if(AppSettings.store.getInt("dbVersion") == 18) {
         rebuild = false;
      }

      // Every other case drops all three tables, and with them every service and favourite, then
      // creates them fresh; this covers a failed conversion and any version not listed. An
      // exception here is not caught, and the transaction rolls back.
      if(rebuild) {
         this.database.beginTransaction();

         try {
            this.database.execSQL("DROP TABLE IF EXISTS service");
            this.database.execSQL("DROP TABLE IF EXISTS eid");
            this.database.execSQL("DROP TABLE IF EXISTS sid");
            this.database.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, subid INTEGER, bitrate INTEGER, sid INTEGER, freq INTEGER, pty INTEGER, genre TEXT, type INTEGER, abbreviated INTEGER, eid INTEGER, ecc INTEGER, elabel TEXT, scid INTEGER, ps INTEGER, fav INTEGER)");
            this.database.execSQL("CREATE TABLE eid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, eid INTEGER, freq INTEGER, source INTEGER, UNIQUE(ecc, eid, freq) ON CONFLICT IGNORE)");
            this.database.execSQL("CREATE TABLE sid (_id INTEGER PRIMARY KEY AUTOINCREMENT, ecc INTEGER, sid INTEGER, sid_alt INTEGER, eid INTEGER, link_type INTEGER DEFAULT 0, source INTEGER, source_id INTEGER, last_updated INTEGER, UNIQUE(ecc, sid, sid_alt, eid, link_type) ON CONFLICT IGNORE)");
            this.database.execSQL("CREATE INDEX idx_sf_cleanup ON sid (source_id, sid)");
            this.database.setTransactionSuccessful();
         } finally {
            this.database.endTransaction();
         }

         // The version is set only after the new tables were committed.
         AppSettings.store.putInt("dbVersion", 18);
      }

   }
}
