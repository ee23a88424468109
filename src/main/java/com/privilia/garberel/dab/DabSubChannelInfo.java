package com.privilia.garberel.dab;

import java.util.Objects;

import org.omri.radio.impl.RadioServiceDabImpl;
import org.omri.radioservice.RadioServiceDab;

/**
 * One station (DAB service component) as the service table keeps it: one public field per column.
 * Two records of the same station are equal whatever preset slot (mFavorite) each carries, since
 * lists loaded at different times (all stations, favourites) are searched for each other's
 * entries, and a station stored as a preset is still the station the list holds.
 */
public class DabSubChannelInfo {
   /** Row id (_id). */
   public long mId;
   public String mLabel;
   public byte mSubChannelId;
   /** Bitrate in kbit/s. */
   public int mBitrate;
   public int mSID;
   /** Frequency in kHz. */
   public int mFreq;
   public byte mPty;
   /** Programme type as text. */
   public String mGenre;
   /** Audio coding: 0 MP2 (DAB), 63 AAC (DAB+). */
   public byte mType;
   public byte mAbbreviatedFlag;
   public short mEID;
   public byte mECC;
   public String mEnsembleLabel;
   public int mSCID;
   /** Primary/secondary component. */
   public int mPS;
   /** Preset slot, 1-based; 0 when the station is no favourite. */
   public int mFavorite;

   public DabSubChannelInfo() {
   }

   /** A copy of other, e.g. to tune the same station on an alternative frequency. */
   public DabSubChannelInfo(DabSubChannelInfo other) {
      mId = other.mId;
      mLabel = other.mLabel;
      mSubChannelId = other.mSubChannelId;
      mBitrate = other.mBitrate;
      mSID = other.mSID;
      mFreq = other.mFreq;
      mPty = other.mPty;
      mGenre = other.mGenre;
      mType = other.mType;
      mAbbreviatedFlag = other.mAbbreviatedFlag;
      mEID = other.mEID;
      mECC = other.mECC;
      mEnsembleLabel = other.mEnsembleLabel;
      mSCID = other.mSCID;
      mPS = other.mPS;
      mFavorite = other.mFavorite;
   }

   /** The tuner's service for this station, found on the air by its frequency, ensemble and SID. */
   public RadioServiceDab getRadioServiceDab() {
      return new RadioServiceDabImpl(mECC, mEID, mSID, mFreq);
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof DabSubChannelInfo)) {
         return false;
      }
      DabSubChannelInfo other = (DabSubChannelInfo) o;
      return mId == other.mId && Objects.equals(mLabel, other.mLabel) && mSubChannelId == other.mSubChannelId
              && mBitrate == other.mBitrate && mSID == other.mSID && mFreq == other.mFreq && mPty == other.mPty
              && Objects.equals(mGenre, other.mGenre) && mType == other.mType
              && mAbbreviatedFlag == other.mAbbreviatedFlag && mEID == other.mEID && mECC == other.mECC
              && Objects.equals(mEnsembleLabel, other.mEnsembleLabel) && mSCID == other.mSCID && mPS == other.mPS;
   }

   @Override
   public int hashCode() {
      return Objects.hash(mId, mSID, mECC, mFreq, mEID, mLabel);
   }

   /** The record as one log line. */
   @Override
   public String toString() {
      return String.format("%s [sid=0x%04X ecc=0x%02X eid=0x%04X freq=%d subid=%d scid=%d bitrate=%d type=%d fav=%d ensemble=%s]",
              mLabel, mSID, mECC, mEID, mFreq, mSubChannelId, mSCID, mBitrate, mType, mFavorite, mEnsembleLabel);
   }
}
