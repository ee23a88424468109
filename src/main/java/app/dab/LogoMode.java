package app.dab;

/**
 * What DAB message 3 asks for. MessageHandler reads the ordinal: 0 scans keeping the favourites, 1
 * scans after deleting every station, higher ones scan without deleting; LOGO downloads logos.
 */
public enum LogoMode {
   STATIONS_KEEP_FAV,
   STATIONS_REPLACE,
   LOGO,
   SF_SYNC
}
