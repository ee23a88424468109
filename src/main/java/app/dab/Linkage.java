package app.dab;

import java.util.Objects;

/**
 * One alternative tuning of a service for service following: the service sid carried by ensemble
 * eid on frequency (kHz), reached through a link of linkType (0 implicit, 1 hard, 2 soft).
 * Linkages are collected in HashSets, so two with the same four values are equal.
 */
public class Linkage {
   /** Ensemble that carries the service. */
   public short eid;
   /** Frequency of that ensemble in kHz. */
   public int frequency;
   /** 0 implicit, 1 hard, 2 soft. */
   public int linkType;
   /** The service; 0 stands for the service the linkage was looked up for. */
   public int sid;

   public Linkage(short eid, int frequency, int linkType, int sid) {
      this.eid = eid;
      this.frequency = frequency;
      this.linkType = linkType;
      this.sid = sid;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Linkage)) {
         return false;
      }
      Linkage other = (Linkage) o;
      return eid == other.eid && frequency == other.frequency && linkType == other.linkType && sid == other.sid;
   }

   @Override
   public int hashCode() {
      return Objects.hash(eid, frequency, linkType, sid);
   }
}
