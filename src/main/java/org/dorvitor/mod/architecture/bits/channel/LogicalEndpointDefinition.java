/*
 * Records, for one logical endpoint, which spaces it is declared in and which space each one
 * delegates to, forming chains of space hashes. declareSpace fills the delegation map and the set
 * of spaces that are delegation targets. getOrigin, startsIn and the path methods read that map
 * back, walking from a space along its delegations until one has none.
 */
package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;

public class LogicalEndpointDefinition
    {
    private String mLogicalEndpoint;
    private Map<String, String> mSpaces = new HashMap<String, String>();
    private String mOrigin;
    private Set<String> mNotHeads = new HashSet<String>();
    
    public LogicalEndpointDefinition(String aLogicalEndpoint)
        {
        mLogicalEndpoint = aLogicalEndpoint;
        }
    
    /**
     * A delegation once recorded is kept: a later different value, including null, is put back to
     * the earlier one, and the rest of the bookkeeping is skipped. A first null entry can still be
     * replaced by a non-null delegation.
     */
    public void declareSpace(String aSpaceHash, String aPhysicalHash, String aDelegatedSpaceHash, IRepDeployedModules aModules)
        {
        String old = mSpaces.put(aSpaceHash, aDelegatedSpaceHash);
        if (old !=null && !old.equals(aDelegatedSpaceHash))
            {
            //conflicting delegation for the same space: keep the earlier one
            mSpaces.put(aSpaceHash, old);
            }
        else
            {
            if (aDelegatedSpaceHash!=null)
                {
                // The target becomes the origin only while it has not yet been declared as a space
                // itself, and later declarations can overwrite it again.
                if (!mSpaces.containsKey(aDelegatedSpaceHash))
                    {
                    mOrigin = aDelegatedSpaceHash;
                    }
                mNotHeads.add(aDelegatedSpaceHash);
                }
            else
                {
                // Without a delegation, the first such space becomes the origin only if no origin
                // is set yet.
                if (mOrigin==null)
                    {
                    mOrigin = aSpaceHash;
                    }
                }
            }
        }
    
    /**
     * Computes the origin from the map alone. It starts with an arbitrary declared space and
     * prefers any delegation target that is not itself declared; if there are several, the last
     * one met in HashMap order wins. Called before any declareSpace, next() throws
     * NoSuchElementException.
     */
    public String getOrigin()
        {
        String result = mSpaces.keySet().iterator().next();
        
        for (String delegated : mSpaces.values())
            {
            if (delegated != null && !mSpaces.containsKey(delegated))
                {
                result = delegated;
                }
            }
        return result;
        }
    
    /**
     * A space is a head when it is declared and no declaration delegates to it.
     */
    public boolean startsIn(String aSpaceHash)
        {
        return mSpaces.containsKey(aSpaceHash) && !mNotHeads.contains(aSpaceHash);
        }
    
    /**
     * Joins the start hash and each delegation target with ':'; for example, A delegating to B,
     * with B delegating to nothing, gives A:B. A target that is not declared ends the walk because
     * get returns null. The chain must not loop back, or the walk never finishes.
     */
    public String getPathStringFrom(String aSpaceHash)
        {
        StringBuilder sb = new StringBuilder();
        String space = aSpaceHash;
        sb.append(getPathElement(aSpaceHash));
        while(true)
            {
            String delegatedTo = mSpaces.get(space);
            if (delegatedTo==null)
                {
                return sb.toString();
                }
            sb.append(":");
            sb.append(getPathElement(delegatedTo));
            space = delegatedTo;
            }
        }
     
    
    /**
     * Follows the same walk as getPathStringFrom but returns each hash as a list element instead
     * of a joined string.
     */
    public List<String> getPathFrom(String aSpaceHash)
        {
        List<String> result = new ArrayList<String>();
        String space = aSpaceHash;
        result.add(getPathElement(aSpaceHash));
        while(true)
            {
            String delegatedTo = mSpaces.get(space);
            if (delegatedTo==null)
                {
                return result;
                }
            String physical = getPathElement(delegatedTo);
            if (physical==null)
                {
                break;
                }
            result.add(physical);
            space = delegatedTo;
            }
        return result;
        }
    
    private String getPathElement(String aHash)
        {
        return aHash;
        }
    }
