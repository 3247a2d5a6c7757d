/*
 * Contract for a loaded document that can be segmented: it exposes source text and positions,
 * highlights segments, previews, and writes translated content back for a project.
 */
package melbetix;

public interface Translatable {

    public String getSourceContent();

    public int getStartPosition();

    public int getEndPosition();

    public void highlightSegment(int start, int end, String id);

    public boolean setTargetContent(Project project); 

    public void preview(Project project, String target);

    public String getLocation();

   public String getSegmentationRule();
}
