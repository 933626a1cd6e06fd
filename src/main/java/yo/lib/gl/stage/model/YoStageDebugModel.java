package yo.lib.gl.stage.model;

/**
 * Debug settings of a stage model; none are set in a normal run.
 */
public class YoStageDebugModel {
}
