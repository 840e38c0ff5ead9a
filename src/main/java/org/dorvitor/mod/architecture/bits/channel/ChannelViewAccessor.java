package org.dorvitor.mod.architecture.bits.channel;

public class ChannelViewAccessor
    {
    /**
     * Returns a new shuffle with the block of positions aStart..aEnd moved next to aTarget: before
     * it when aTarget lies before the block, after it when it lies beyond. E.g. 0:1:2:3 with block
     * 3..3 and target 0 gives 3:0:1:2; block 0..0 with target 3 gives 1:2:3:0. A target inside the
     * block leaves the order as it is.
     */
    public static Shuffle shuffleChannels(Shuffle aShuffle, int aStart, int aEnd, int aTarget)
        {
        // Expects 0 <= aStart <= aEnd < p.length and aTarget within 0..p.length-1. Each position
        // is then written exactly once, so n ends at p.length.
        int[] p = aShuffle.getPositions();
        int[] result = new int[p.length];
        int n = 0;
        for (int i=0; i<p.length; i++)
            {
            // Tested before p[i] is copied, so the block lands ahead of the target.
            if (i==aTarget && aTarget<aStart)
                {
                n = copyBlock(p, aStart, aEnd, result, n);
                }
            if (i<aStart || i>aEnd)
                {
                result[n++] = p[i];
                }
            // Tested after p[i] is copied, so the block lands behind the target.
            if (i==aTarget && aTarget>aEnd)
                {
                n = copyBlock(p, aStart, aEnd, result, n);
                }
            if (i==aStart && aTarget>=aStart && aTarget<=aEnd)
                {
                n = copyBlock(p, aStart, aEnd, result, n);
                }
            }
        return new Shuffle(result);
        }

    private static int copyBlock(int[] aFrom, int aStart, int aEnd, int[] aTo, int aN)
        {
        int n = aN;
        for (int i=aStart; i<=aEnd; i++)
            {
            aTo[n++] = aFrom[i];
            }
        return n;
        }
    }
