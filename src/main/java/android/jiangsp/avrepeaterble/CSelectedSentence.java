/*
 * Plain holder pairing a file path with two repeat points, A and B, which the constructor sets.
 */
package android.jiangsp.avrepeaterble;

class CSelectedSentence {
    public int repeatPointA, repeatPointB;
    public String fullpath;

    public CSelectedSentence(String fullpath,int repeatPointA,int repeatPointB) {
        this.fullpath=fullpath;
        this.repeatPointA = repeatPointA;
        this.repeatPointB = repeatPointB;
    }
}
