/*
 * Fixed-size ring buffer that keeps the most recent non-null items and overwrites the oldest once
 * full. Enumerate returns the items newest first.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

class CircularQueue<TType>
{

  private Object[] m_array;  
  private int m_nextIndex;
  
  CircularQueue(int capacity)
  {
    // A capacity of zero or less becomes 1, so the array always has a slot.
    if (capacity <= 0)
    {
      capacity = 1;
    }

    m_array = new Object[capacity];
    m_nextIndex = 0;
  }

  void Add(TType item)
  {
    if (null == item)
    {
      return;
    }

    // Once full, each add overwrites the oldest item.
    m_array[m_nextIndex] = item;
    m_nextIndex++;
    if (m_nextIndex >= m_array.length)
    {
      m_nextIndex = 0;
    }
  }

  void Reset()
  {
    m_array = new Object[m_array.length];
    m_nextIndex = 0;
  }

  List<TType> Enumerate()
  {
    List<TType> list = new ArrayList<TType>();
    // Starts just before m_nextIndex, at the newest item, and wraps to the last slot when that
    // index is 0.
    int position = m_nextIndex - 1;
    if (position < 0)
    {
      position = m_array.length - 1;
    }

    // walk backwards from the newest item until an empty slot or a full round
    for (int i = m_array.length; i > 0; i--)
    {
      // Example: with capacity 3 and A, B, C, D added, the array holds D, B, C and m_nextIndex is
      // 1, so the walk yields D, C, B.
      Object value = m_array[position];
      if (null == value)
      {
        break;
      }

      list.add((TType)value);
      position--;
      if (position < 0)
      {
        position = m_array.length - 1;
      }
    }

    return list;
  }
  
}
