/*
 * Chooses items from a drifting mix of bell-shaped clusters. On each request a new cluster may
 * start, every cluster's weight decays, weak clusters are dropped, and one cluster is picked in
 * proportion to its weight. That cluster supplies a normally distributed item near its centre, and
 * the CachableComputeLightItem text for that item is returned. The cluster list and the generator
 * live in instance fields, so each call depends on every earlier call, and unlike the other data
 * sets no declareThreadSafe call is made.
 */
package org.dorvitor.mod.performance.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class CachableComputeLightMultiImpulseNormalDataSet extends StandardAccessorImpl
{

    /**
     * The generator is seeded with 0, so the same order of requests reproduces the same clusters
     * and items on every start.
     */
    private Random mRandom = new Random(0);
    private List<Impulse> mImpulses = new ArrayList<Impulse>();
    
    /**
     * Gives a chance of about 1 in 100 that a request starts a new cluster.
     */
    private final float IMPULSE_PROBABILITY = 0.01f;
    private final float IMPULSE_INSIGNIFICANT = 0.01f;
    private final float IMPULSE_DECAY = 0.99f;
    
    private int mC;
    
    @Override
    public void onSource( INKFRequestContext aContext ) throws Exception
    {
        INKFRequestReadOnly thisReq = aContext.getThisRequest();
        String kbString = thisReq.getArgumentValue("Kb");

        String setSizeString = thisReq.getArgumentValue("setSize");
        int setSize = Integer.parseInt(setSizeString);
        
        // An empty list always gets a cluster, so the selection below has something to pick from.
        if ((mImpulses.size() == 0) || (mRandom.nextFloat() < IMPULSE_PROBABILITY))
        {
            mImpulses.add(newImpulse(setSize));
        }
        
        float totalAmplitude = 0.0f;
        Iterator<Impulse> i = mImpulses.iterator();
        while (i.hasNext())
        {
            Impulse imp = i.next();
            // Every amplitude is multiplied by 0.99 on each request, including the cluster just
            // added. A cluster starting at the maximum 0.1875 falls below 0.01 after about 292
            // requests.
            float amplitude = imp.timestep();
            if (amplitude < IMPULSE_INSIGNIFICANT)
            {
                i.remove();
            }
            else
            {
                totalAmplitude += amplitude;
            }
        }
        
        // This is roulette selection: f is uniform over the summed amplitudes, and the walk below
        // stops at the first cluster whose running total exceeds f. With amplitudes 0.1 and 0.05
        // and f = 0.12, the totals are 0.1 and then 0.15, so the second cluster is chosen.
        float f = mRandom.nextFloat() * totalAmplitude;
        
        Impulse impulse = null;
        totalAmplitude = 0.0f;
        Iterator<Impulse> i1 = mImpulses.iterator();
        while (i1.hasNext())
        {
            Impulse imp = i1.next();
            float amplitude = imp.getAmplitude();
            totalAmplitude += amplitude;
            if (f < totalAmplitude)
            {
                impulse = imp;
                break;
            }
        }
        
        // impulse stays null when pruning leaves the list empty, because f and the total are then
        // both 0; the method then returns without building a response.
        if (impulse != null)
        {
            int item = impulse.getValue();
            
            Class repClass = thisReq.getRepresentationClass();
            
            INKFResponseReadOnly res = 
                aContext.sourceForResponse("res:/cache/CachableComputeLightItem/" + kbString +"/" + Integer.toString(item), repClass);
    
            INKFResponse resp = aContext.createResponseFrom(res.toString());
            resp.setExpiry(0);
        }
    }

    /**
     * The centre is uniform in [0, setSize) and the amplitude is uniform in [0, 0.1875). The
     * spread is setSize/64 by integer division, for example 15 for setSize 1000.
     */
    private Impulse newImpulse(int aSetSize)
    {
        int origin = (int)(mRandom.nextFloat() * aSetSize);
        int deviation = aSetSize/64;
        float amplitude = 0.1875f * mRandom.nextFloat();
        return new Impulse(origin, deviation, amplitude); 
    }
    
    private class Impulse
    {
        private final int mOrigin;
        private final float mDeviation;
        private float mAmplitude;
        
        public Impulse(int aOrigin, int aDeviation, float aAmplitude)
        {
            mOrigin = aOrigin;
            // Integer division halves the spread again before it becomes a float, so 15 becomes
            // 7.0.
            mDeviation = aDeviation/2;
            mAmplitude = aAmplitude;
        }
        
        public int getOrigin()
        {
            return mOrigin;
        }
        
        public float timestep()
        {
            mAmplitude *= IMPULSE_DECAY;
            return mAmplitude;
        }
        
        public float getAmplitude()
        {
            return mAmplitude;
        }
        
        public int getValue()
        {
            // The outer generator is shared, so these draws interleave with those in onSource. The
            // result has mean origin plus deviation, is truncated toward zero and is not clamped:
            // origin 0, deviation 7 and g = -2 give -7.
            float g = (float)mRandom.nextGaussian();
            return mOrigin + (int)(mDeviation * (1.0f + g));
        }
    }
}
