/*
 * Carries everything one upload pass sends: the stream names, which of those streams have images,
 * the meta file paths, the image files grouped as SessionLog entries, and the byte totals of meta
 * and image data. It is built whole in the constructor and only read afterwards.
 */
package app.capture;

import java.util.List;

/**
 * What one upload pass sends: the streams, their meta files, and the image files in groups.
 */
public class UploadPlan {

    private final List<String> streamNames;
    private final List<String> streamsWithImages;
    private final List<String> metaPaths;
    private final List<SessionLog> groups;
    private final long metaBytes;
    private final long imageBytes;

    /**
     * The lists are stored as passed and the getters return them as they are, so a change the
     * caller makes to a list later also shows in the plan.
     */
    public UploadPlan(List<String> streamNames, List<String> streamsWithImages, List<String> metaPaths,
                      List<SessionLog> groups, long metaBytes, long imageBytes) {
        this.streamNames = streamNames;
        this.streamsWithImages = streamsWithImages;
        this.metaPaths = metaPaths;
        this.groups = groups;
        this.metaBytes = metaBytes;
        this.imageBytes = imageBytes;
    }

    public List<String> getStreamNames() {
        return streamNames;
    }

    public List<String> getStreamsWithImages() {
        return streamsWithImages;
    }

    public List<String> getMetaPaths() {
        return metaPaths;
    }

    public List<SessionLog> getGroups() {
        return groups;
    }

    public long getMetaBytes() {
        return metaBytes;
    }

    public long getImageBytes() {
        return imageBytes;
    }
}
