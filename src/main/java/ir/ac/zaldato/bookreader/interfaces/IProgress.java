/*
 * Receives progress-state changes: determinate, indeterminate, finished, idle, or a percent value.
 */
package ir.ac.zaldato.bookreader.interfaces;

public interface IProgress {
    public void setDeterminate();
    public void setIndeterminate();
    public void setFinish();
    public void setIdle();
    public void setCurrentProgress(int percent);
}
