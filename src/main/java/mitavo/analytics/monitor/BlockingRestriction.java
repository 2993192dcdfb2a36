/*
 * Holds one blocking window, measured in uptime, together with a reason code. It can answer
 * whether a given moment falls inside the window and can describe the reason in text. A window is
 * set with SetBlockingTime, and IsBlocking clears it as soon as it is asked about a time outside
 * the window. Copy and Equals let DataTypeRestrictions duplicate and compare whole sets of these.
 */
package mitavo.analytics.monitor;

class BlockingRestriction
{
  TimeSpan BlockingStart;
  TimeSpan BlockingUntil;
  int BlockingType;
  final static int BLOCKINGTYPE_UNKNOWN = 0;
  final static int BLOCKINGTYPE_SUBSCRIPTION = 1;
  final static int BLOCKINGTYPE_SAMPLESELECTION = 2;
  final static int BLOCKINGTYPE_BYUSER = 3;
  final static int BLOCKINGTYPE_OTHER = 4;

  // upper bound for a blocking duration: 14 days
  private final static TimeSpan LIMIT = TimeSpan.FromMilliseconds(1000L * 60 * 60 * 24 * 14);

  BlockingRestriction()
  {
    Clear();
  }

  void Clear()
  {
    BlockingStart = TimeSpan.Zero;
    BlockingUntil = TimeSpan.Zero;
    BlockingType = BLOCKINGTYPE_UNKNOWN;
  }

  boolean IsBlocking(TimeSpan now)
  {
    // The test uses reference equality, so it only matches the TimeSpan.Zero instances assigned in
    // Clear.
    if (BlockingStart == TimeSpan.Zero && BlockingUntil == TimeSpan.Zero)
    {
      return false;
    }

    // Both bounds are inclusive; a time before the start or after the end resets the restriction
    // to the unblocked state.
    if (now.IsGreaterThanOrEqual(BlockingStart) && BlockingUntil.IsGreaterThanOrEqual(now))
    {
      return true;
    }

    Clear();
    return false;
  }

  void SetBlockingTime(TimeSpan start, TimeSpan duration, int type)
  {
    BlockingStart = start;
    BlockingType = type;

    // The duration is capped at 14 days: with start 1000 ms and 20 days requested, BlockingUntil
    // becomes 1000 + 1,209,600,000 ms.
    long durationMilliseconds = Math.min(LIMIT.getMilliSeconds(), duration.getMilliSeconds());
    BlockingUntil = TimeSpan.FromMilliseconds(BlockingStart.getMilliSeconds() + durationMilliseconds);
  }

  public boolean Equals(BlockingRestriction other)
  {
    if (other == null)
    {
      return false;
    }

    return BlockingStart.Equals(other.BlockingStart) &&
      BlockingUntil.Equals(other.BlockingUntil) &&
      BlockingType == other.BlockingType;
  }

  String GetBlockingDescription()
  {
    switch (BlockingType)
    {
      case BLOCKINGTYPE_UNKNOWN: return "Unknown blocking reason";
      case BLOCKINGTYPE_SUBSCRIPTION: return "Subscription has expired";
      case BLOCKINGTYPE_SAMPLESELECTION: return "Monitor not selected for sampling";
      case BLOCKINGTYPE_BYUSER: return "Product owner has blocked";
      case BLOCKINGTYPE_OTHER: return "Unspecified blocking reason";
      // Codes outside 0 to 4 still produce text, with the raw code appended.
      default: return "Unknown blocking reason: " + BlockingType;
    }
  }

  public BlockingRestriction Copy()
  {
		BlockingRestriction copy = new BlockingRestriction();
		// The copy points to the same TimeSpan instances as this restriction.
		copy.BlockingStart = BlockingStart;
		copy.BlockingType = BlockingType;
		copy.BlockingUntil = BlockingUntil;

		return copy;
  }
  
}
