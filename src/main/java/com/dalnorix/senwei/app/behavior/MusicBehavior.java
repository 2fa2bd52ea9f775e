/*
 * Registers a UI behavior under NAME so the behavior manager can build one instance per presenter
 * through the factory below. At startup it reads the render context and creates a query scheduler,
 * but keeps neither. Actions are always handed on to BaseBehavior after two command checks that do
 * nothing. getMusicPosters queries the catalog provider through a callback wrapped by the given
 * scheduler, then runs that scheduler; its only active path shows an error dialog on failure.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;

public class MusicBehavior extends BaseBehavior {
    public static final String NAME = "MusicBehavior";

    private XulView posterIcon;

    public MusicBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Must run before the framework resolves NAME, because the factory is what maps the name to a
     * new MusicBehavior bound to the requesting presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new MusicBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return MusicBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean success) {
        xulGetRenderContext();
        XulQueryScheduler.create();
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        if ("posterFocused".equals(command)) {

        }
        if ("onClickMusicPoster".equals(command)) {

        }

        super.xulDoAction(view, action, type, command, userdata);
    }

    /**
     * The query is only queued by pull(); scheduler.exec() is what runs it, so exec must come
     * after every pull meant for this scheduler.
     */
    private void getMusicPosters(final XulQueryScheduler scheduler) {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is("")
                .pull(scheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        showErrorDialog("101200402");
                    }
                }));
        scheduler.exec();
    }
}
