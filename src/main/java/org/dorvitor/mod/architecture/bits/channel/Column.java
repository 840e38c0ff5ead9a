/*
 * Describes one column at a given depth as an ordered list of space groups, and scores and
 * rearranges it. getBadness and getShuffles both scan, for each group that has a space, the first
 * later group holding the same SpaceDefinition object (compared by reference), and weigh the
 * groups lying between them. getShuffles then turns the highest-scoring pair into four candidate
 * Shuffle results through ChannelViewAccessor. getWithGapsMerged yields a new Column at the same
 * depth, with groups that have no space dropped and neighbours of the same space joined.
 */
package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.util.TupleList;

public class Column
    {
    private List<SpaceGroup> mSpaceGroups = new ArrayList<SpaceGroup>();
    private int mDepth;
    
    /**
     * The given list is stored as is, not copied, so later changes to it show through
     * getSpaceGroups and in every scan.
     */
    public Column(int aDepth, List<SpaceGroup> aSpaceGroups)
        {
        mSpaceGroups = aSpaceGroups;
        mDepth = aDepth;
        }
    
    public int getDepth()
        {
        return mDepth;
        }
    
    public List<SpaceGroup> getSpaceGroups()
        {
        return mSpaceGroups;
        }
    
    /**
     * Sums a cost over every pair formed by a group with a space and the first later group with
     * the same space. Each group strictly between them adds 1 if it has another space, 0.25 if it
     * has no space but a channel passes through it, and 0.05 otherwise. Example: A,
     * empty-with-channel, B, A gives 0.25 + 1 = 1.25, since B has no later partner.
     */
    public float getBadness()
        {
        float badness = 0;
        
        for (int i=0, s=mSpaceGroups.size();i<s;i++)
            {
            // Columns of two or fewer groups always score 0.
            if (s > 2)
                {
                SpaceGroup sg1 = mSpaceGroups.get(i);
                
                if (sg1.hasSpace())
                    {
                    for (int j=i+1; j<s;j++)
                        {
                        SpaceGroup sg2 = mSpaceGroups.get(j);

                        if (sg2.getSpace()==sg1.getSpace())
                            {
                            for (int k=i+1; k<j;k++)
                                {
                                SpaceGroup sg3 = mSpaceGroups.get(k);   
                                
                                if (sg3.getSpace()==null)
                                    {
                                    if (sg3.hasChannelThrough())
                                        {
                                        badness+=0.25f;
                                        }
                                    else
                                        {
                                        badness+=0.05f;
                                        }
                                    }
                                else
                                    {
                                    badness+=1;
                                    }
                                }
                            // Only the nearest matching partner is scored for each starting group;
                            // a farther repeat is paired when the outer loop reaches the nearer
                            // one.
                            break;
                            }
                        }
                    }
                }
            }
        
        return badness;
        }
    
    /**
     * Builds four candidate shuffles of aShuffle around the highest-scoring same-space pair.
     * Returns an empty list for two or fewer groups, or when no two groups share a space.
     */
    public List<Shuffle> getShuffles(Shuffle aShuffle)
        {
        List<Shuffle> result = new ArrayList<Shuffle>();
        int s=mSpaceGroups.size();
        
        if (s > 2)
            {
            TupleList candidatesList = new TupleList(3, 4);
            
            for (int i=0;i<s;i++)
                {
                SpaceGroup sg1 = mSpaceGroups.get(i);
                
                if (sg1.hasSpace())
                    {
                    for (int j=i+1; j<s;j++)
                        {
                        SpaceGroup sg2 = mSpaceGroups.get(j);

                        if (sg2.getSpace()==sg1.getSpace())
                            {
                            // Unlike getBadness, every group without a space costs 0.25 here,
                            // whether or not a channel passes through it.
                            float badness=0;
                            
                            for (int k=i+1; k<j;k++)
                                {
                                SpaceGroup sg3 = mSpaceGroups.get(k);   
                                
                                if (sg3.getSpace()==null)
                                    {
                                    badness+=0.25f;
                                    }
                                else
                                    {
                                    badness+=1;
                                    }
                                }
                            
                            // Each row holds the score, then the earlier group, then the later
                            // group, which are read back below by column index 0, 1 and 2.
                            candidatesList.put(new Object[] { badness, sg1, sg2 });
                            
                            break;
                            }
                        }
                    }
                }
            
            if (candidatesList.size() == 0)
                {
                return result;
                }
            
            float baddest = (float)candidatesList.getValue(0,  0);
            int baddestIndex1 = 0;
            int baddestIndex2 = -1;
            
            // Only a strictly higher score replaces the choice, so on a tie the earliest pair
            // found wins; for example, scores 1, 2, 2 pick row 1.
            for (int i=1; i<candidatesList.size();i++)
                {
                float v = (float)candidatesList.getValue(i,  0);
                
                if (baddest < v)
                    {
                    baddest = v;
                    baddestIndex1 = i;
                    baddestIndex2 = -1;
                    }
                else if (baddest == v)
                    {
                    baddestIndex2 = i;
                    }
                }
            
            SpaceGroup g1 = (SpaceGroup)candidatesList.getValue(baddestIndex1, 1);
            SpaceGroup g2 = (SpaceGroup)candidatesList.getValue(baddestIndex1, 2);
            
            // The four calls pair each group's start-to-end range with the other group's start and
            // with its end position; what each rearrangement does is decided by shuffleChannels.
            result.add(ChannelViewAccessor.shuffleChannels(aShuffle, g2.getStart(),g2.getEnd(), g1.getStart()));
            result.add(ChannelViewAccessor.shuffleChannels(aShuffle, g1.getStart(),g1.getEnd(), g2.getEnd()));
            result.add(ChannelViewAccessor.shuffleChannels(aShuffle, g2.getStart(),g2.getEnd(), g1.getEnd()));
            result.add(ChannelViewAccessor.shuffleChannels(aShuffle, g1.getStart(),g1.getEnd(), g2.getStart()));
            
            }
        
        return result;
        }
    
    /**
     * Groups without a space are skipped, so same-space groups separated only by empty groups are
     * joined too. Example: A 0-1, empty 2-2, A 3-4, B 5-6 becomes A 0-4, B 5-6.
     */
    public Column getWithGapsMerged()
        {
        List<SpaceGroup> result = new ArrayList<SpaceGroup>();
        SpaceGroup lastGroup = null;
        for (SpaceGroup sg : mSpaceGroups)
            {
            if (sg.hasSpace())
                {
                if (lastGroup == null || lastGroup.getSpace()!=sg.getSpace())
                    {
                    if (lastGroup!=null)
                        {
                        result.add(lastGroup);
                        }
                    lastGroup = sg;
                    }
                else if (lastGroup != null && lastGroup.getSpace()==sg.getSpace())
                    {
                    // A merge builds a new group spanning from the first group's start to the
                    // latest group's end and leaves the originals untouched; the new group's
                    // channel-through flag starts false.
                    lastGroup = new SpaceGroup(lastGroup.getSpace(), lastGroup.getStart());
                    lastGroup.setEnd(sg.getEnd());
                    }
                }
            }
        if (lastGroup!=null)
            {
            result.add(lastGroup);
            }

        return new Column(mDepth, result);
        }
    }
