/*
 * Groups four fixed public int constants in a final class that has no methods and no state.
 */
package com.bumptech.glide.Yj.txegkkntxizooxzngfdcncz;

public final class pmurpyvsjpbjypaaujrjwuvmrwquy {
    public static final int GKBTUWCOMG = 563990541;
    public static final int GUXHOVPQYM = -235775266;
    public static final int NXCORHQNBL = 1422988961;
    public static final int WMEBUTNBQU = 796899997;
}
