/*
 * Plain holder for one pair of repeat points, A and B, with a selected flag and no file path.
 */
package android.jiangsp.avrepeaterble;

class CSentenceofTitle {
    public int repeatPointA, repeatPointB;
    public boolean isselected;

    public CSentenceofTitle(int repeatPointA,int repeatPointB,boolean isselected) {
        this.repeatPointA = repeatPointA;
        this.repeatPointB = repeatPointB;
        this.isselected = isselected;
    }
}
