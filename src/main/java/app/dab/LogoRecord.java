package app.dab;

import app.dab2.FileUtils;

/**
 * One row of the logos table: the logo of service sid/ecc from one source, kept as a PNG under
 * files/logos/&lt;type folder&gt;/.
 */
public class LogoRecord {
   public int sid;
   /** The ECC as the signed byte the logos table stores. */
   public byte ecc;
   public LogoType type;
   /** The stored file name. */
   public String file;

   /** The text the logos table stores for a type: its name, so that it reads back by name. */
   public static String typeName(LogoType type) {
      return type == null ? null : type.name();
   }

   /**
    * The file name of this logo, "ECC_SID.png" in upper-case hex (ECC 0xE1, SID 0xD220 give
    * "E1_D220.png"), the same key a logo-pack import looks for in entry names.
    */
   public String fileName() {
      return String.format("%02X_%04X.png", ecc, sid);
   }

   /** The absolute path of the logo file, or null when the type is unknown. */
   public String filePath() {
      String folder;
      if (type == null) {
         return null;
      }
      switch (type) {
      case MOT:
         folder = "mot";
         break;
      case IMPORT:
         folder = "import";
         break;
      case RADIODNS:
         folder = "radiodns";
         break;
      default:
         folder = "web";
         break;
      }
      return FileUtils.filesDir + "/logos/" + folder + "/" + (file != null ? file : fileName());
   }
}
