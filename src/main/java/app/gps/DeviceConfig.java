/*
 * Turns a device reply that is already split into fields into a settings object, and answers
 * model-capability questions from the model string it derives. The constructor first seeds
 * defaults for sixteen channels and for the scalar settings. It then reads a protocol version from
 * field 1 and a ROM version from field 2, maps the protocol version to a model name, and walks
 * fields 3 onward as NAME=VALUE pairs that overwrite the defaults. Every capability check is a
 * prefix test on the model, so a P or G suffix appended by an EE field never changes its result.
 */
package app.gps;

import app.util.Base64Util;
import app.util.FileUtil;

public class DeviceConfig {
   public int timeInterval;
   public int timeMark;
   public String deviceId;
   public int updateInterval;
   public String timeOffset;
   public String protocolVersion = "";
   public String model = "";
   public String romVersion = "";
   /**
    * Stays at 1 unless an RPS field arrives.
    */
   public int reportsPerSecond = 1;
   /**
    * Stays null until a PW field arrives, then holds text such as "8.4V".
    */
   public String powerVoltage = null;
   public int alarmRate = 0;
   public int acqTimeout = 0;
   public int roundTripTime = 0;
   public int timeSyncDelay = 1;
   public int trafficFlag = 0;
   public int timeSpan = 0;
   public int timeUnit = 1;
   /**
    * The char literal gives 65535, which a TASS field replaces.
    */
   public int rxTime = '\uffff';
   public int topMode = 1;
   public boolean navEnabled = false;
   public boolean recordEnabled = false;
   public int gnssMode = 0;
   public int natMode = 0;
   public int narrowInterval = 0;
   /**
    * Stays at -1 until an ALPV field sets it.
    */
   public int alpValue = -1;
   public int dmvFlag = 1;
   public int p4gFlag = 1;
   public int sacValue = -1;
   public int rvdValue = 0;
   public boolean locEnabled = false;
   public int oipValue = 0;
   public boolean alpEnabled = false;
   /**
    * Each of the five per-channel arrays has sixteen entries, indexed by channel number minus one.
    * FRQn, FQSn, CTSn, RCSn, TCSn and CHNn write to them, and a bare name without a number means
    * channel 1.
    */
   public int[] frequencies;
   public int[] frequencyOffsets;
   public int[] rcsLevels;
   public int[] tcsLevels;
   public String[] channelNames;
   public int rplValue;
   public int biasValue;
   public int cmValue;
   public int squelch;
   public int totValue;
   public int txtValue;
   public int rxtValue;
   public int artValue;
   public int tatValue;
   public int knmValue;
   public int ewmValue;
   public String pibString;
   public int ntlValue;

   public DeviceConfig(String[] fields) {
      // Every channel starts at 4350000, the same value the FRQ formula gives for a raw value of
      // 7000 (7000*50 + 4000000).
      this.frequencies = new int[]{4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000, 4350000};
      this.frequencyOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.rcsLevels = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.tcsLevels = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.channelNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      this.rplValue = 25;
      this.biasValue = 32;
      this.cmValue = 0;
      this.squelch = 5;
      this.totValue = 0;
      this.txtValue = 0;
      this.rxtValue = 0;
      this.artValue = 0;
      this.tatValue = 0;
      this.knmValue = 1;
      this.ewmValue = 0;
      this.pibString = "";
      this.ntlValue = 0;
      // fields[0] is never read, and a missing field leaves the "" default in place.
      if (fields.length > 1) {
         this.protocolVersion = fields[1].trim();
      }

      if (fields.length > 2) {
         this.romVersion = fields[2].trim();
         // Underscores become dots, so "2_3_1" is stored as "2.3.1".
         this.romVersion = this.romVersion.replace("_", ".");
      }

      // Versions "1_0" and "1_1" both map to SELTEVAN_B and each listed version maps to a fixed
      // name. Any other version is copied unchanged, so "8_0" gives the model "8_0".
      if (!this.protocolVersion.equals("1_0") && !this.protocolVersion.equals("1_1")) {
         if (this.protocolVersion.equals("2_0")) {
            this.model = "M200";
         } else if (this.protocolVersion.equals("3_0")) {
            this.model = "M300";
         } else if (this.protocolVersion.equals("4_0")) {
            this.model = "MR40";
         } else if (this.protocolVersion.equals("5_0")) {
            this.model = "MR50";
         } else if (this.protocolVersion.equals("5_1")) {
            this.model = "MR51";
         } else if (this.protocolVersion.equals("5_2")) {
            this.model = "MR52";
         } else if (this.protocolVersion.equals("5_3")) {
            this.model = "MR53";
         } else if (this.protocolVersion.equals("6_0")) {
            this.model = "MR60";
         } else if (this.protocolVersion.equals("6_1")) {
            this.model = "MR61";
         } else if (this.protocolVersion.equals("6_2")) {
            this.model = "MR62";
         } else if (this.protocolVersion.equals("7_0")) {
            this.model = "MR70";
         } else {
            this.model = this.protocolVersion;
         }
      } else {
         this.model = "SELTEVAN_B";
      }

      // One try wraps the whole loop. The first exception, such as a non-numeric value or a
      // channel number outside 1 to 16 (FRQ17 gives index 16), stops parsing of every later field
      // but keeps the values already set.
      try {
         if (fields.length > 3) {
            for(int i = 3; i < fields.length; ++i) {
               String[] pair = FileUtil.split(fields[i].trim(), '=');
               // The name and value are trimmed only when the split produced a value.
               if (pair.length > 1) {
                  pair[0] = pair[0].trim();
                  pair[1] = pair[1].trim();
               }

               // Names are matched exactly, so a name that appears twice ends with the later
               // value; the order of fields in the reply decides the result.
               if (pair[0].equals("TI")) {
                  this.timeInterval = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("RPS")) {
                  this.reportsPerSecond = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("TM")) {
                  this.timeMark = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("UI")) {
                  this.updateInterval = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("ID")) {
                  this.deviceId = pair[1];
               } else if (pair[0].equals("DMV")) {
                  this.dmvFlag = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("P4G")) {
                  this.p4gFlag = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("SAC")) {
                  this.sacValue = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("PW")) {
                  // The raw value is tenths: PW=84 gives 8.4 and the text "8.4V".
                  double voltage = Double.parseDouble(pair[1]);
                  voltage /= 10.0;
                  this.powerVoltage = voltage + "V";
               } else if (pair[0].equals("TO")) {
                  this.timeOffset = pair[1];
               } else if (pair[0].equals("EE")) {
                  // Only "1" appends "P"; every other value appends "G". With protocol 3_0, EE=1
                  // gives "M300P".
                  if (pair[1].equals("1")) {
                     this.model = this.model + "P";
                  } else if (pair[1].equals("4")) {
                     this.model = this.model + "G";
                  } else {
                     this.model = this.model + "G";
                  }
               } else if (pair[0].equals("AR")) {
                  this.alarmRate = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("AT")) {
                  this.acqTimeout = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("RTT")) {
                  this.roundTripTime = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("NAV")) {
                  // NAV, REC, LOC and ALP are true only when the value is exactly 1.
                  this.navEnabled = Integer.parseInt(pair[1]) == 1;
               } else if (pair[0].equals("REC")) {
                  this.recordEnabled = Integer.parseInt(pair[1]) == 1;
               } else if (pair[0].equals("NAT")) {
                  this.natMode = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("NARI")) {
                  this.narrowInterval = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("GNSS")) {
                  this.gnssMode = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("ALPV")) {
                  this.alpValue = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("ALP")) {
                  this.alpEnabled = Integer.parseInt(pair[1]) == 1;
               } else if (pair[0].equals("RPL")) {
                  this.rplValue = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("SQ")) {
                  this.squelch = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("BIAS")) {
                  this.biasValue = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("TASS")) {
                  this.rxTime = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("RVD")) {
                  this.rvdValue = Integer.parseInt(pair[1]);
               } else if (pair[0].equals("LOC")) {
                  this.locEnabled = Integer.parseInt(pair[1]) == 1;
               } else {
                  int num;
                  if (pair[0].startsWith("FRQ")) {
                     // FRQEX must be tested before the numbered form. It also starts with FRQ, and
                     // otherwise substring(3) would hand "EX" to parseInt.
                     if (pair[0].equals("FRQEX")) {
                        // Each '*' is turned back into '=' before Base64 decoding, and a block
                        // that does not decode to exactly 32 bytes is ignored.
                        byte[] data = Base64Util.decode(pair[1].replace('*', '='));
                        if (data.length == 32) {
                           // two bytes per channel: the first adds to the frequency, the nibbles of the second extend the offset
                           for(num = 0; num < 16; ++num) {
                              this.frequencies[num] += data[num * 2] & 255;
                              // The nibble amounts push the offset further from zero in its
                              // current sign. A second byte 0x23 on an offset of 0 gives 200003,
                              // and on -50 gives -200053. FQS assigns offsets outright, so FRQEX
                              // must come after the FQS fields to keep its extension, and a later
                              // FRQn replaces the added amount.
                              if (this.frequencyOffsets[num] < 0) {
                                 this.frequencyOffsets[num] -= ((data[num * 2 + 1] & 255) >> 4) * 100000;
                                 this.frequencyOffsets[num] -= data[num * 2 + 1] & 15;
                              } else {
                                 this.frequencyOffsets[num] += ((data[num * 2 + 1] & 255) >> 4) * 100000;
                                 this.frequencyOffsets[num] += data[num * 2 + 1] & 15;
                              }
                           }
                        }
                     } else {
                        // FRQ3=7000 stores 7000*50 + 4000000 = 4350000 in frequencies[2].
                        int frequency = Integer.parseInt(pair[1]) * 50 + 4000000;
                        if (pair[0].length() == 3) {
                           this.frequencies[0] = frequency;
                        } else {
                           num = Integer.parseInt(pair[0].substring(3)) - 1;
                           this.frequencies[num] = frequency;
                        }
                     }
                  } else {
                     int index;
                     // CTS writes the same value into both rcsLevels and tcsLevels, while RCS and
                     // TCS each write only their own array.
                     if (pair[0].startsWith("CTS")) {
                        num = Integer.parseInt(pair[1]);
                        if (pair[0].length() == 3) {
                           this.rcsLevels[0] = num;
                           this.tcsLevels[0] = num;
                        } else {
                           index = Integer.parseInt(pair[0].substring(3)) - 1;
                           this.rcsLevels[index] = num;
                           this.tcsLevels[index] = num;
                        }
                     } else if (pair[0].startsWith("RCS")) {
                        num = Integer.parseInt(pair[1]);
                        if (pair[0].length() == 3) {
                           this.rcsLevels[0] = num;
                        } else {
                           index = Integer.parseInt(pair[0].substring(3)) - 1;
                           this.rcsLevels[index] = num;
                        }
                     } else if (pair[0].startsWith("TCS")) {
                        num = Integer.parseInt(pair[1]);
                        if (pair[0].length() == 3) {
                           this.tcsLevels[0] = num;
                        } else {
                           index = Integer.parseInt(pair[0].substring(3)) - 1;
                           this.tcsLevels[index] = num;
                        }
                     } else if (pair[0].startsWith("FQS")) {
                        num = Integer.parseInt(pair[1]);
                        if (pair[0].length() == 3) {
                           // The value is scaled by five, so FQS2=10 sets frequencyOffsets[1] to
                           // 50 and replaces any earlier offset.
                           this.frequencyOffsets[0] = num * 5;
                        } else {
                           index = Integer.parseInt(pair[0].substring(3)) - 1;
                           this.frequencyOffsets[index] = num * 5;
                        }
                     } else if (pair[0].startsWith("CHN")) {
                        // CHN without a number names channel 1.
                        index = 0;
                        if (pair[0].length() > 3) {
                           index = Integer.parseInt(pair[0].substring(3)) - 1;
                        }

                        byte[] nameBytes = Base64Util.decode(pair[1].replace('*', '='));

                        // This inner try only logs a bad name and lets parsing go on with the next
                        // field, unlike the outer try.
                        try {
                           num = nameBytes.length;

                           // the name ends at the first 0x00 or 0xFF byte
                           for(int j = 0; j < nameBytes.length; ++j) {
                              if (nameBytes[j] == 0 || nameBytes[j] == -1) {
                                 num = j;
                                 break;
                              }
                           }

                           // The name bytes are decoded with the GB2312 charset.
                           String name = new String(nameBytes, 0, num, "GB2312");
                           this.channelNames[index] = name;
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     } else if (pair[0].equals("CM")) {
                        this.cmValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TRF")) {
                        this.trafficFlag = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TSP")) {
                        this.timeSpan = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TUT")) {
                        this.timeUnit = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TOT")) {
                        this.totValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("RXT")) {
                        this.rxtValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TXT")) {
                        this.txtValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TAT")) {
                        this.tatValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("ART")) {
                        this.artValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TSD")) {
                        this.timeSyncDelay = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("TOP")) {
                        this.topMode = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("KNM")) {
                        this.knmValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("PIB")) {
                        // PIB is kept as text, with '*' turned back into '=', and is not decoded
                        // here.
                        this.pibString = pair[1].replace('*', '=');
                     } else if (pair[0].equals("NTL")) {
                        this.ntlValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("EWM")) {
                        this.ewmValue = Integer.parseInt(pair[1]);
                     } else if (pair[0].equals("OIP")) {
                        this.oipValue = Integer.parseInt(pair[1]);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * MR4* gives 5, MR5* gives 16, MR6* and MR7* give 1, and anything else, M200 and M300 included,
    * gives 0. For example, "MR50P" gives 16.
    */
   public static int mrLevelOf(String name) {
      if (name.startsWith("MR4")) {
         return 5;
      } else if (name.startsWith("MR5")) {
         return 16;
      } else {
         return name.startsWith("MR6") || name.startsWith("MR7") ? 1 : 0;
      }
   }

   /**
    * isMrFamily and isMrOnly run this same "MR" prefix test on the instance model.
    */
   public static boolean isMrName(String name) {
      return name.startsWith("MR");
   }

   public static boolean isMr4To7(String name) {
      return name.startsWith("MR4") || name.startsWith("MR5") || name.startsWith("MR6") || name.startsWith("MR7");
   }

   /**
    * True for SELTEVAN_B, M200, M300 and every MR name. A model copied from an unmapped version
    * string, such as "8_0", gives false.
    */
   public static boolean isLegacyModel(String name) {
      return name.startsWith("SELTEVAN_B") || name.startsWith("M200") || name.startsWith("M300") || name.startsWith("MR");
   }

   /**
    * The order of the tests matters. MR50 gives null, MR51 gives "alp" only when ALP=1, and MR40
    * gives "ano". M200, M300 and anything starting with SELTEVAN give "alp", and other MR models
    * such as MR52 or MR60 fall to null.
    */
   public String getAlpMode() {
      if (this.model.startsWith("MR50")) {
         return null;
      } else if (this.model.startsWith("MR51")) {
         return this.alpEnabled ? "alp" : null;
      } else if (this.model.startsWith("MR40")) {
         return "ano";
      } else {
         return !this.model.startsWith("M200") && !this.model.startsWith("M300") && !this.model.startsWith("SELTEVAN") ? null : "alp";
      }
   }

   public int getMrLevel() {
      return mrLevelOf(this.model);
   }

   public boolean isM300() {
      return this.model.startsWith("M300");
   }

   public boolean usesMrProtocol() {
      return isMrName(this.model);
   }

   public boolean isNavCapable() {
      // && binds tighter than ||, so alpEnabled gates only the MR5 case. The other prefixes
      // qualify on their own.
      return this.model.startsWith("GPS") || this.model.startsWith("M200") || this.model.startsWith("M300") || this.model.startsWith("MR40") || this.model.startsWith("MR5") && this.alpEnabled;
   }

   public boolean isModernModel() {
      // Matches the same names as isLegacyModel except SELTEVAN_B.
      return this.model.startsWith("M200") || this.model.startsWith("M300") || this.model.startsWith("MR");
   }

   public boolean isMrFamily() {
      return this.model.startsWith("MR");
   }

   public boolean isM300OrMr() {
      return this.model.startsWith("M300") || this.model.startsWith("MR");
   }

   public boolean isMrOnly() {
      return this.model.startsWith("MR");
   }
}
