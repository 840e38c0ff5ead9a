/*
 * Holds one arrangement of positions as an int array, together with a badness score set from
 * outside. Equality and hashCode depend only on the position values, so shuffles with the same
 * order but different scores count as equal in hash-based collections.
 */
package org.dorvitor.mod.architecture.bits.channel;

import java.util.Arrays;

public class Shuffle
    {
    private int []mPositions;
    private float mBadness;

    /**
     * The array is kept by reference and getPositions hands out the same array, so changing it
     * alters both equality and the hash code.
     */
    public Shuffle(int[] aPositions)
        {
        mPositions = aPositions;
        }

    public int get(int aP)
        {
        return mPositions[aP];
        }

    public int size()
        {
        return mPositions.length;
        }

    public void setBadness(float aBadness)
        {
        mBadness = aBadness;
        }

    public float getBadness()
        {
        return mBadness;
        }

    /**
     * Formats the positions joined by ':' followed by the score; for example, {2,0,1} with badness
     * 1.5 gives 2:0:1 ->1.5.
     */
    public String toString()
        {
        StringBuilder sb = new StringBuilder();

        for (int i=0;i<mPositions.length;i++)
            {
            if (i > 0)
                {
                sb.append(":");
                }

            sb.append(Integer.toString(mPositions[i]));
            }

        sb.append(" ->");

        sb.append(mBadness);

        return sb.toString();
        }

    public int[] getPositions()
        {
        return mPositions;
        }

    public boolean equals(Object aOther)
        {
        boolean result = false;

        if (aOther instanceof Shuffle)
            {
            result = true;
            Shuffle other = (Shuffle)aOther;

            if (other.size()==size())
                {
                for (int i=0;i<size();i++)
                    {
                    if (mPositions[i]!=other.mPositions[i])
                        {
                        result = false;
                        break;
                        }
                    }
                }
            else
                {
                result = false;
                }
            }

        return result;
        }

    public int hashCode()
        {
        return Arrays.hashCode(mPositions);
        }
    }
