package yo.stage.hud;

import mobile.app.App;
import mobile.app.stage.InspectorFolderController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.YoStage;
import yo.lib.mp.model.location.GeoLocationInfo;

/**
 * The main screen's stage screen: the landscape, as large as the stage, with the HUD over it:
 * the header with the place's name, the menu button, the precipitation chance, the LIVE button
 * and the pull-to-refresh indicator.
 */
public final class MainStageScreen extends StageScreen implements HudHost {
    private final Slot menuButtonSlot = new Slot();
    private MenuButtonHud menuButton;
    /**
     * Posts to the screen's thread, so the header changes there and not on the dispatching thread;
     * kept as a field so dispose can remove this same listener.
     */
    private final EventListener<Event> onPlaceChange = e -> getThreadController().post(() -> updateHeader());

    public MainStageScreen(App app, YoStage yostage) {
        super(app);
        setYostage(yostage);
        // The landscape is added first; the HUD added later goes over it.
        addChild(yostage);
    }

    @Override
    protected void initStage() {
        Hud hud = new Hud();
        setHud(hud);
        addChild(hud);

        HeaderController header = new HeaderController();
        setHeaderController(header);
        // Only the label is added; the controller itself is not a view.
        hud.addChild(header.getLabel());

        // The slot's button is initialised and added before MenuButtonHud is made.
        menuButtonSlot.button.init();
        hud.addChild(menuButtonSlot.button);
        // Set only here: doLayout and doBeforeChildrenDispose test it to tell whether initStage
        // has run.
        menuButton = new MenuButtonHud(this);
        menuButton.initLayout();
        // When a focused control goes away, focus falls to the menu button.
        hud.setFocusTarget(menuButtonSlot.button);

        PrecipitationChanceHud chance = new PrecipitationChanceHud(this);
        setPrecipitationChanceController(chance);
        hud.addChild(chance.getContainer());

        LiveButtonHud live = new LiveButtonHud(this);
        setLiveButtonController(live);
        hud.addChild(live.getContainer());

        PullToRefreshHud pull = new PullToRefreshHud(this);
        setRefreshSwitchController(pull);
        hud.addChild(pull.getIndicator());

        // the parts a change of display mode reaches, besides the LIVE button and the chance
        setTimeIndicatorController(new TimeIndicatorController());
        setInspectorFolderController(new InspectorFolderController());
        setRestoreLandscapeViewButtonController(new RestoreLandscapeViewButtonController());
        setInfoFlowController(new InfoFlowController());
        setReportWeatherButton(new ReportWeatherButton());

        // Removed again in doBeforeChildrenDispose.
        getApp().getWeatherModel().getLocationModel().onChange.add(onPlaceChange);
        // Fills the header now, without waiting for the first change.
        updateHeader();
        invalidate();
    }

    private void updateHeader() {
        // A posted update can run after dispose; it is dropped then.
        if (isDisposed()) return;
        GeoLocationInfo info = getApp().getWeatherModel().getLocationModel().getInfo();
        // No place info gives an empty header.
        getHeaderController().setText(info == null ? "" : info.getName());
        invalidate();
    }

    @Override
    public Slot getMenuButtonSlot() {
        return menuButtonSlot;
    }

    /**
     * As large as the stage, always.
     */
    @Override
    public void validate() {
        // Resized only when the sizes differ, and before super.validate() lays out.
        if (getStage() != null && (getStage().getWidth() != getWidth() || getStage().getHeight() != getHeight())) {
            setSize(getStage().getWidth(), getStage().getHeight());
        }
        super.validate();
    }

    @Override
    protected void doLayout() {
        float width = getWidth();
        float height = getHeight();
        // not before initialize() has made the HUD
        if (Float.isNaN(width) || Float.isNaN(height) || menuButton == null) return;
        getYostage().setSize(width, height);
        // Eight dp; at a dpiScale of 2 this is 16 px.
        float pad = 8 * getStage().getUiManager().dpiScale;
        Hud hud = getHud();
        hud.setSize(width, height);

        HeaderController header = getHeaderController();
        header.getLabel().apply();
        header.getLabel().setX(pad);
        header.getLabel().setY(pad);

        menuButtonSlot.button.apply();
        // Right-aligned: width 1080, button 96, pad 16 give x 968.
        menuButtonSlot.button.setX(width - menuButtonSlot.button.getWidth() - pad);
        menuButtonSlot.button.setY(pad);

        PrecipitationChanceHud chance = getPrecipitationChanceController();
        chance.getContainer().apply();
        chance.getContainer().setX(pad);
        // Right below the header label.
        chance.getContainer().setY(header.getLabel().getY() + header.getLabel().getHeight());

        LiveButtonHud live = getLiveButtonController();
        live.getContainer().apply();
        // Example: height 1920, button 100, pad 16 give y 1756, four pads above the bottom.
        live.getContainer().setY(height - live.getContainer().getHeight() - 4 * pad);
        live.setVisibleX((int) (width - live.getContainer().getWidth() - pad));
        // Hidden at x = width, just past the right edge.
        live.setHiddenX((int) width);

        PullToRefreshHud pull = getRefreshSwitchController();
        // Centred across, half an indicator below the top pad.
        pull.setInputPosition(width / 2, pad + pull.getIndicator().getHeight() / 2);
        setBaseY(height / 3);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Null means initStage never ran, so none of these parts exist.
        if (menuButton != null) {
            // Removed first, so no header update is posted during teardown.
            getApp().getWeatherModel().getLocationModel().onChange.remove(onPlaceChange);
            menuButton.dispose();
            getLiveButtonController().dispose();
            getPrecipitationChanceController().dispose();
        }
        // The parent's disposal comes after this screen's own parts are released.
        super.doBeforeChildrenDispose();
    }
}
