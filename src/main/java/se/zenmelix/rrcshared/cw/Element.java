package se.zenmelix.rrcshared.cw;

import se.zenmelix.rrcshared.Global;

public abstract class Element {

    private final int _msec;

    Element(int msec){
        _msec = msec;
    }

    public int get_msec(){
        return _msec;
    }

    /**
     * 1200 ms divided by words per minute gives one unit, e.g. 20 WPM gives 60 ms. An integer
     * division, so 30 WPM gives 40 ms; zero WPM would throw ArithmeticException.
     */
    public static int get_unittime(){
        // length of one unit in msec at the current words per minute
        return 1200 / Global.get_wpm();

    }
}
