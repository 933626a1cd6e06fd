package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model since its last onChange: everything, the weather, the day, the
 * light, or the photo-landscape animation switch.
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean weather;
    public boolean day;
    public boolean light;
    public boolean animatePhotoLandscapes;
    public YoStageModel model;
    public MomentModelDelta momentModelDelta;

    @Override
    public String toString() {
        // Only the four change flags are listed; animatePhotoLandscapes and the attached models
        // are left out.
        return "all=" + all + ", weather=" + weather + ", day=" + day + ", light=" + light;
    }
}
