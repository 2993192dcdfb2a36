/*
 * Groups one blocking window for each kind of reported data under a version number. Equals
 * compares the version and every window, and Copy duplicates each window through
 * BlockingRestriction.Copy.
 */
package mitavo.analytics.monitor;

class DataTypeRestrictions
{
  int RestrictionVersion = 0;
  BlockingRestriction Sessions;
  BlockingRestriction Exceptions;
  BlockingRestriction FeatureValues;
  BlockingRestriction FeatureUsages;
  BlockingRestriction FeatureTiming;
  BlockingRestriction Flows;
  BlockingRestriction Goals;
  
  /**
   * Each kind gets its own new restriction, so clearing one never affects another.
   */
  DataTypeRestrictions()
  {
    Sessions = new BlockingRestriction();
    Exceptions = new BlockingRestriction();
    FeatureUsages = new BlockingRestriction();
    FeatureValues = new BlockingRestriction();
    FeatureTiming = new BlockingRestriction();
    Flows = new BlockingRestriction();
    Goals = new BlockingRestriction();
  }

  public boolean Equals(DataTypeRestrictions other)
  {
    if (other == null)
    {
      return false;
    }

    return RestrictionVersion == other.RestrictionVersion &&
      Sessions.Equals(other.Sessions) &&
      Exceptions.Equals(other.Exceptions) &&
      FeatureUsages.Equals(other.FeatureUsages) &&
      FeatureTiming.Equals(other.FeatureTiming) &&
      FeatureValues.Equals(other.FeatureValues) &&
      Flows.Equals(other.Flows) &&
      Goals.Equals(other.Goals);
  }

  DataTypeRestrictions Copy()
  {
    // The new instance's restrictions are replaced by copies of this one's, so changing a window
    // in the copy leaves the original alone.
    DataTypeRestrictions copy = new DataTypeRestrictions();
    copy.RestrictionVersion = RestrictionVersion;
    copy.Exceptions = Exceptions.Copy();
    copy.Sessions = Sessions.Copy();
    copy.FeatureUsages = FeatureUsages.Copy();
    copy.FeatureValues = FeatureValues.Copy();
    copy.FeatureTiming = FeatureTiming.Copy();
    copy.Flows = Flows.Copy();
    copy.Goals = Goals.Copy();
    return copy;
  }
}
