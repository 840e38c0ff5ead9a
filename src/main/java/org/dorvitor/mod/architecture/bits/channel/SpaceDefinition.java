/*
 * Describes one space by its hash and depth, together with the spaces it depends on and its
 * channels. pushDepth lowers dependencies recursively so that each one ends up at least one level
 * below the space that depends on it.
 */
package org.dorvitor.mod.architecture.bits.channel;

import java.util.HashSet;
import java.util.Set;

public class SpaceDefinition
    {
    private String mHash;
    private int mDepth;
    private Set<SpaceDefinition> mDependencies;
    private Set<ChannelDefinition> mChannels;
    
    public SpaceDefinition(String aHash, int aDepth)
        {
        mHash = aHash;
        mDepth = aDepth;
        mDependencies = new HashSet<SpaceDefinition>();
        mChannels = new HashSet<ChannelDefinition>();
        }
    
    public String getSpaceHash()
        {
        return mHash;
        }
    
    public int getDepth()
        {
        return mDepth;
        }
    
    public void addDependency(SpaceDefinition aDependency)
        {
        mDependencies.add(aDependency);
        }
    
    /**
     * Sets this depth and pushes any dependency deeper than aNewDepth-1 down to exactly that
     * value, recursing. Example: pushing A to 5 with dependency B at 7 sets B to 4, and B's
     * dependencies above 3 to 3. The dependency graph must be acyclic for the recursion to finish.
     */
    public void pushDepth(int aNewDepth)
        {
        mDepth = aNewDepth;
        for (SpaceDefinition sd : mDependencies)
            {
            if (sd.getDepth() > aNewDepth-1)
                {
                sd.pushDepth(aNewDepth - 1);
                }
            }
        }
    
    /**
     * Shifts only this space; its dependencies are not adjusted.
     */
    public void offsetDepth(int aOffset)
        {
        mDepth+=aOffset;
        }
    
    public void addChannel(ChannelDefinition aChannel)
        {
        mChannels.add(aChannel);
        }
    
    public Set<ChannelDefinition> getChannels()
        {
        return mChannels;
        }
    
    public String toString()
        {
        return mHash + " " + mDepth + " " + mDependencies.size();
        }
    }
