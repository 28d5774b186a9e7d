/*
 * Holds one radio site's connection settings as public mutable fields, with defaults matching
 * setDefaultRadioSiteData except the name.
 */
package se.zenmelix.rrcshared;

public class RadioSite {

   public long currRadioSiteIndx = 0;
   public String address = "";
   public String password = "";
   public int sipPort = 13000;
   public int audioPort = 13001;
   public int serialPort = 13002;
   public int jittersize = 7;
   public int jitterdelay = 5;
   public int comport_val = 2;
   public int radio_address = 136;
   public String radiosite_name = "Default";

}
