// Stand-in of the device that hosts the app: it runs the app under Robolectric from its launcher activity, shows what a user would see and passes on what the user types.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorix.senwei.app.widget.CustomToastView;
import com.dalnorix.senwei.app.widget.XulBaseDialog;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xulapp.XulBaseActivity;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * main starts the server stand-in and runs {@link #hostTheApp} (Robolectric sets the app up from its
 * manifest). It prints each page the app opens, what each page binds, the items of its lists, the
 * toasts and dialogs it shows and what it broadcasts to other apps, and reads typed lines:
 * <pre>
 *   key &lt;name&gt;                  a remote key, KeyEvent.KEYCODE_&lt;name&gt; (key DPAD_DOWN, key BACK)
 *   text &lt;viewId&gt; &lt;text&gt;        text typed into an edit box (its "text" attribute)
 *   do &lt;viewId&gt; &lt;action&gt; &lt;type&gt; &lt;command&gt; [userdata]   what an item of the page sends
 *   item &lt;viewId&gt; [&lt;bindingId&gt; &lt;path&gt;] [&lt;dataName&gt;=&lt;field&gt;]...   binds a view as the renderer binds a layout item
 *   class &lt;viewId&gt; &lt;class&gt;      a class the layout gives a view the user chose (a product checked)
 *   attr &lt;viewId&gt; &lt;name&gt; &lt;value&gt;  an attribute the layout gives a view (an option's state)
 *   focus &lt;viewId&gt;               the focus moved to a view, as the remote's keys move it on the laid-out page
 *   show [viewId]                the texts, images and styles the top page (or that view) shows
 *   broadcast &lt;action or receiver class&gt; [&lt;data uri&gt;] [&lt;key&gt;=&lt;value&gt;]...   what another app (or the system: package:name) broadcasts
 *   intent &lt;action&gt; [&lt;data uri&gt;] [&lt;key&gt;=&lt;value&gt;]...   an activity another app starts
 *   insert &lt;uri&gt; [&lt;column&gt;=&lt;value&gt;]...   another app's insert into a content provider
 *   query &lt;uri&gt; [selection]        another app's query of a content provider, printing its rows
 *   delete &lt;uri&gt; [selection]       another app's delete in a content provider
 *   quit
 * </pre>
 * A viewId may name a view inside another (area_products/product) and a list's item by its place
 * among the list's items, 1-based (channel_list_massive[3]): a list's items are its children bound to data.
 * An item line's @name=field gives the view's attribute name instead of its data (@id=id: the product's id).
 * The main looper's clock follows the real one; a typed line is passed on when it comes, a line read
 * from a file as a user would type it: once the launcher activity (the splash logo) is gone and nothing new
 * has been shown for QUIET_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final int RENDER_LIMIT = 500;
    private static final int RENDER_DEPTH = 3;
    private static final long QUIET_MS = 3000;
    private static final long QUIET_LIMIT_MS = 30000;

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<Object, Map<String, String>> shownBindings = new HashMap<>();
    private int shownToasts;
    private int shownDialogs;
    private int shownBroadcasts;
    private ActivityController<? extends Activity> resumed;
    private long clock = System.nanoTime();
    /** The services the app started, kept while it runs: the message bus holds their subscribers weakly. */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The views an item line bound, with the rendering of their binding data shown last. */
    private final Map<XulView, String> shownItems = new HashMap<>();
    /** The lists of the pages, with the rendering of their items shown last. */
    private final Map<XulArea, String> shownLists = new HashMap<>();
    private volatile long lastShown = System.nanoTime();
    private volatile String launcher;

    public static void main(String[] args) throws Exception {
        // The device runs in the zone the app fixes for its clock (App: UTC+8), which the server answers in.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // The server's data is stubs/server/data.xml, or the file the environment's STUB_DATA names.
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT, System.getenv("STUB_DATA") != null ? Paths.get(System.getenv("STUB_DATA")) : null);
        System.out.println("server stand-in on http://127.0.0.1:" + server.port());
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void hostTheApp() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        boolean fromFile = Files.isRegularFile(Paths.get("/proc/self/fd/0"));
        noteOutput();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (fromFile) {
                        awaitQuiet(typed);
                    }
                    typed.add(line);
                }
            } catch (Exception e) {
                // ends the input like EOF
            }
            if (fromFile) {
                awaitQuiet(typed);
            }
            typed.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        launch();
        while (!running.isEmpty()) {
            step();
            String line = typed.poll();
            if (line != null) {
                System.out.println("> " + line);
                if (!command(line.trim())) {
                    return;
                }
            }
        }
        System.out.println("the app has closed");
    }

    /** Starts the app from its launcher activity, as the device's launcher would. */
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::streamInfo);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = intent.getComponent().getClassName();
        open(intent);
        report();
    }

    /**
     * What the device's player reads of a stream when it is set as the data source: the HLS playlist
     * at its URL. The segments (#EXTINF) add up to its length; one without #EXT-X-ENDLIST is live, never
     * ends, and has no duration (-1, as Android reports it). No playlist there: the player can't open it.
     * The screen shows what it plays and when it has played to the end.
     */
    private static ShadowMediaPlayer.MediaInfo streamInfo(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        String playlist;
        try (InputStream in = new URL(url).openStream()) {
            playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        if (!playlist.startsWith("#EXTM3U")) {
            return null;
        }
        // Only the #EXTINF lines of this one playlist are added up. A master playlist lists
        // variant streams without segments or #EXT-X-ENDLIST, so it is taken as live here, whereas
        // Android's MediaPlayer goes on to the variant it picks.
        double seconds = 0;
        for (String line : playlist.split("\\R")) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]);
            }
        }
        boolean ends = playlist.contains("#EXT-X-ENDLIST");
        System.out.println("player opens " + url + (ends ? " (" + Math.round(seconds) + " s)" : " (live)"));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ends ? (int) (seconds * 1000) : Integer.MAX_VALUE, 0);
        if (ends) {
            info.scheduleEventAtOffset(info.duration, (player, shadow) -> System.out.println("player ends " + url));
        } else {
            info.duration = -1;
        }
        return info;
    }

    /** Runs the app until the condition holds; false when it does not within timeoutMs. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Runs what is due on the main looper up to now, opens and closes the activities the app asked for, reports. */
    public void step() {
        long now = System.nanoTime();
        // Timers fire only when step runs, each advancing the looper by the real time since the
        // last step, not at their own moment as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        report();
        // Robolectric hands the started activities back last first: they open in the order the app started them.
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        started.forEach(this::open);
        startServices();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                System.out.println("closes " + describe(controller.get()));
                running.remove(controller);
                shownBindings.remove(controller.get());
                resumed = controller == resumed ? null : resumed;
                controller.close();
            }
        }
        // The page below one that closed comes back.
        ActivityController<? extends Activity> top = running.isEmpty() ? null : running.get(running.size() - 1);
        if (top != null && resumed == null) {
            top.restart().resume();
            resumed = top;
            System.out.println("back to " + describe(top.get()));
        }
        report();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void open(Intent intent) {
        resolve(intent);
        // An intent resolved outside the app is only printed; Android would start the other app's
        // activity.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("opens " + intent + " (outside the app)");
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK is the only launch flag followed. FLAG_ACTIVITY_CLEAR_TOP,
        // FLAG_ACTIVITY_SINGLE_TOP and the manifest's launchMode are ignored, so every intent puts
        // a new page on top, unlike Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : running) {
                controller.get().finish();
            }
        }
        if (resumed != null && !resumed.get().isFinishing()) {
            // The page below is paused and stopped before the new page is created. On Android its
            // onStop comes only after the new page has resumed.
            resumed.pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.add(controller);
            resumed = controller;
            System.out.println("page " + describe(controller.get()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Handles one typed line; false for quit. */
    public boolean command(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "key":
                    key(words[1]);
                    break;
                case "text":
                    String[] parts = line.split("\\s+", 3);
                    text(parts[1], parts.length > 2 ? parts[2] : "");
                    break;
                case "do":
                    action(words[1], words[2], words[3], words[4], words.length > 5 ? words[5] : null);
                    break;
                case "item":
                    // With no bindingId and path, the view's own node (a list's item).
                    boolean own = words.length > 2 && words[2].contains("=");
                    item(words[1], own ? null : words[2], own ? null : words[3], Arrays.copyOfRange(words, own ? 2 : 4, words.length));
                    break;
                case "class":
                    XulView chosen = view(words[1]);
                    if (chosen != null) {
                        chosen.addClass(words[2]);
                    }
                    break;
                case "focus":
                    XulView focused = view(words[1]);
                    if (focused != null) {
                        focused.getRootLayout().requestFocus(focused);
                    }
                    break;
                case "attr":
                    XulView declared = view(words[1]);
                    if (declared != null) {
                        declared.setAttr(words[2], words[3]);
                    }
                    break;
                case "show":
                    XulView shown = words.length > 1 ? view(words[1]) : renderContext(true).getLayout();
                    if (shown instanceof XulArea) {
                        System.out.println("shows " + texts((XulArea) shown));
                    }
                    break;
                case "broadcast":
                    broadcast(words[1], Arrays.copyOfRange(words, 2, words.length));
                    break;
                case "intent":
                    intent(words[1], Arrays.copyOfRange(words, 2, words.length));
                    break;
                case "insert":
                    System.out.println("inserted " + RuntimeEnvironment.getApplication().getContentResolver()
                            .insert(Uri.parse(words[1]), values(Arrays.copyOfRange(words, 2, words.length))));
                    break;
                case "query":
                case "delete":
                    // The selection is the rest of the line (from=launcher and cpId=cp1).
                    String[] uriAndSelection = line.split("\\s+", 3);
                    String selection = uriAndSelection.length > 2 ? uriAndSelection[2] : null;
                    if (words[0].equals("query")) {
                        query(uriAndSelection[1], selection);
                    } else {
                        System.out.println("delete " + uriAndSelection[1] + ": " + RuntimeEnvironment.getApplication().getContentResolver()
                                .delete(Uri.parse(uriAndSelection[1]), selection, null));
                    }
                    break;
                case "quit":
                    return false;
                case "":
                    break;
                default:
                    System.out.println("? key <name> | text <viewId> <text> | do <viewId> <action> <type> <command> [userdata]"
                            + " | item <viewId> [<bindingId> <path>] [<dataName>=<field>]... | class <viewId> <class> | attr <viewId> <name> <value> | focus <viewId>"
                            + " | show [viewId] | broadcast <action or receiver class> [<data uri>] [<key>=<value>]... | intent <action> [<data uri>] [<key>=<value>]..."
                            + " | insert <uri> [<column>=<value>]... | query <uri> [selection] | delete <uri> [selection] | quit");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("? too few words: " + line);
        }
        return true;
    }

    /** A remote key pressed and released, to the top page's dialog on top or else the top page. */
    public void key(String name) {
        int code;
        try {
            code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            System.out.println("? no key KEYCODE_" + name);
            return;
        }
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            Dialog dialog = topDialog(false);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else if (topActivity() != null) {
                topActivity().dispatchKeyEvent(event);
            }
        }
    }

    /** What an edit box does with typed text: it sets the view's "text" attribute. */
    public void text(String viewId, String text) {
        XulView view = view(viewId);
        if (view != null) {
            view.setAttr("text", text);
        }
    }

    /** What an item declaring this action sends when the renderer fires it. */
    public void action(String viewId, String action, String type, String command, String userdata) {
        XulView view = view(viewId);
        if (view != null) {
            view.setAction(action, type, command, userdata);
            XulPage.invokeAction(view, action);
        }
    }

    /** The view a typed viewId names on the top page or its dialog (see the class comment); null, and said, if there's no such item. */
    private XulView view(String viewId) {
        XulView view = renderContext(true).getLayout();
        for (String step : viewId.split("/")) {
            String[] idAndIndex = step.split("[\\[\\]]");
            view = view.findItemById(idAndIndex[0]);
            List<XulView> items = items(view);
            int index = idAndIndex.length > 1 ? XulUtils.tryParseInt(idAndIndex[1]) : 0;
            if (index > items.size() || index < 0) {
                System.out.println("? " + idAndIndex[0] + " has " + items.size() + " items");
                return null;
            }
            view = index > 0 ? items.get(index - 1) : view;
        }
        return view;
    }

    /** A list's items: the children bound to data (a template is not, nor a list built inside it, which has its own template). */
    private static List<XulView> items(XulView list) {
        List<XulView> items = new ArrayList<>();
        if (list instanceof XulArea) {
            ((XulArea) list).eachView(new XulArea.XulViewIterator() {
                @Override
                public boolean onXulView(int idx, XulView view) {
                    if (view.getBindingData(0) != null && !(view instanceof XulArea && ReflectionHelpers.getField(view, "_template") != null)) {
                        items.add(view);
                    }
                    return true;
                }
            });
        }
        return items;
    }

    /**
     * What the renderer does for a layout's item: binds the view to the node at path (child names
     * with 1-based indexes, a/b[2]) in what the page bound under bindingId (or on the view of that
     * id), or with no bindingId the view's own node, and gives the view's data each dataName the
     * node's field (a child's value or an attribute), or its attribute for @name.
     */
    public void item(String viewId, String bindingId, String path, String[] fields) {
        XulRenderContext ctx = renderContext(true);
        XulView view = view(viewId);
        XulView source = bindingId == null ? view : ctx.getBindings().containsKey(bindingId) ? null : view(bindingId);
        XulDataNode node = source == null ? ctx.getBindings().get(bindingId) : source.getBindingData(0);
        node = path == null ? node : childAt(node, path);
        if (node == null || view == null) {
            System.out.println("? nothing at " + path + " in " + bindingId);
            return;
        }
        view.setBindingCtx(node);
        for (String field : fields) {
            String[] pair = field.split("=", 2);
            XulDataNode child = childAt(node, pair[1]);
            String value = child != null ? child.getValue() : node.getAttributeValue(pair[1]);
            if (pair[0].startsWith("@")) {
                view.setAttr(pair[0].substring(1), value);
            } else {
                view.setData(pair[0], value);
            }
        }
        // A list's item was shown with its list.
        shownItems.put(view, bindingId == null ? render(node) : null);
    }

    private static XulDataNode childAt(XulDataNode node, String path) {
        for (String step : path.split("/")) {
            String[] nameAndIndex = step.split("[\\[\\]]");
            int index = nameAndIndex.length > 1 ? XulUtils.tryParseInt(nameAndIndex[1]) : 1;
            XulDataNode child = node == null ? null : node.getFirstChild();
            for (; child != null && (!nameAndIndex[0].equals(child.getName()) || --index > 0); child = child.getNext()) {
            }
            node = child;
        }
        return node;
    }

    private void reportItems() {
        for (Map.Entry<XulView, String> item : new ArrayList<>(shownItems.entrySet())) {
            XulPage page = item.getKey().getOwnerPage();
            String rendering = render(item.getKey().getBindingData(0));
            if (page.getRenderContext().isDestroyed()) {
                shownItems.remove(item.getKey());
            } else if (!rendering.equals(item.getValue())) {
                shownItems.put(item.getKey(), rendering);
                System.out.println("  " + page.getId() + " item " + item.getKey().getId() + ": " + rendering);
            }
        }
    }

    /** Prints a page's list when its items change: each item's place and a rendering of its data. */
    private void reportLists() {
        shownLists.keySet().removeIf(list -> list.getOwnerPage().getRenderContext().isDestroyed());
        for (ActivityController<? extends Activity> controller : running) {
            XulRenderContext ctx = renderContextOf(controller.get());
            if (ctx != null && ctx.getLayout() != null) {
                ctx.getLayout().eachView(new XulArea.XulViewIterator() {
                    @Override
                    public boolean onXulView(int idx, XulView view) {
                        List<XulView> items = items(view);
                        StringBuilder rendering = new StringBuilder();
                        for (int i = 0; i < items.size(); i++) {
                            rendering.append("\n    ").append(view.getId()).append('[').append(i + 1).append("] ").append(render(items.get(i).getBindingData(0)));
                        }
                        if (view.getId() != null && !rendering.toString().equals(shownLists.getOrDefault(view, ""))) {
                            shownLists.put((XulArea) view, rendering.toString());
                            System.out.println("  " + ctx.getPage().getId() + " list " + view.getId() + ": " + items.size() + " items" + rendering);
                        }
                        return view instanceof XulArea ? ((XulArea) view).eachView(this) : true;
                    }
                });
            }
        }
    }

    /**
     * What another app broadcasts: to the receiver class named, or else to the receivers the manifest
     * declares for the action. The system's package broadcasts come once the device has installed a
     * package (a launchable app, package:name) or removed its app.
     */
    public void broadcast(String target, String[] extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = withExtras(new Intent(target), extras);
        String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        if (Intent.ACTION_PACKAGE_ADDED.equals(target) && packageName != null) {
            install(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(target) && packageName != null) {
            // Only the .Main activity that install adds is removed. Android removes the whole
            // package.
            shadowOf(app.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
        }
        try {
            for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                if (receiver.name.equals(target) || receiver.name.endsWith("." + target)) {
                    intent.setAction(null).setClassName(app, receiver.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            System.out.println("broadcast to " + receiver.activityInfo.name);
        }
        report();
        // Sent from the app's own context, so the broadcast comes from the app's package, not from
        // another app or the system as the command imitates.
        app.sendBroadcast(intent);
        shownBroadcasts++;
    }

    /** An activity another app starts by its action. */
    public void intent(String action, String[] extras) {
        // Started from the app's own context, so the caller is the app itself, not another app.
        RuntimeEnvironment.getApplication().startActivity(withExtras(new Intent(action), extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Another app's query of a content provider, through the app's ContentResolver as the device resolves it: prints each row. */
    public void query(String uri, String selection) {
        // selectionArgs are always null, so a selection with ? placeholders reaches the provider
        // without values, where another app could pass them.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, selection, null, null)) {
            System.out.println("query " + uri + ": " + (cursor == null ? "no cursor" : cursor.getCount() + " rows"));
            while (cursor != null && cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("  row");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
    }

    private static ContentValues values(String[] pairs) {
        ContentValues values = new ContentValues();
        for (String pair : pairs) {
            String[] columnAndValue = pair.split("=", 2);
            // Every value is put as a String, where another app could put numbers. A word without
            // = gets an empty string.
            values.put(columnAndValue[0], columnAndValue.length > 1 ? columnAndValue[1] : "");
        }
        return values;
    }

    /** An intent's string extras (key=value), and its data URI (a word with no '='). */
    private static Intent withExtras(Intent intent, String[] extras) {
        for (String extra : extras) {
            String[] pair = extra.split("=", 2);
            if (pair.length > 1) {
                intent.putExtra(pair[0], pair[1]);
            } else {
                intent.setData(Uri.parse(extra));
            }
        }
        return intent;
    }

    /** A launchable app the device installed, its activity named after the package. */
    private static void install(String packageName) {
        // Only one activity with a launcher filter is registered. A real install brings in the
        // package's whole manifest.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Gives an intent with no component the app's activity the manifest declares for it, as the device resolves it. */
    private static void resolve(Intent intent) {
        ResolveInfo target = intent.getComponent() == null ? RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) : null;
        if (target != null) {
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
    }

    /** Creates each service the app started, as the system would, and keeps it while the app runs. */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each started intent builds a new service instance. Android gives a second start
                // of a running service to that same instance. The start id counts across all
                // services from 1, where Android counts it per service, and no service is ever
                // destroyed here.
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
                System.out.println("service " + type.getSimpleName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Notes when the host shows something, so that lines from a file wait as a user would. */
    private void noteOutput() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                lastShown = System.nanoTime();
                out.write(bytes, offset, length);
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Waits until the last line was taken, the launcher activity is gone and nothing has been shown for QUIET_MS (at most QUIET_LIMIT_MS). */
    private void awaitQuiet(BlockingQueue<String> typed) {
        long start = System.nanoTime();
        lastShown = start;
        while ((!typed.isEmpty() || launcherShown() || System.nanoTime() - lastShown < QUIET_MS * 1000000) && System.nanoTime() - start < QUIET_LIMIT_MS * 1000000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean launcherShown() {
        for (Object page : running.toArray()) {
            if (((ActivityController<?>) page).get().getClass().getName().equals(launcher)) {
                return true;
            }
        }
        return false;
    }

    public XulBaseActivity topActivity() {
        return running.isEmpty() ? null : (XulBaseActivity) running.get(running.size() - 1).get();
    }

    /** The render context of the top page's dialog on top, or else of the top page; null while a dialog with no page of its own (loading) is on top. */
    public XulRenderContext renderContext() {
        return renderContext(false);
    }

    /** With paged, past dialogs with no page of their own: what typed lines go to. */
    private XulRenderContext renderContext(boolean paged) {
        Dialog dialog = topDialog(paged);
        Object owner = dialog != null ? dialog : topActivity();
        return owner == null ? null : renderContextOf(owner);
    }

    /** What the screen shows of a page or a dialog page: its render context. */
    private static XulRenderContext renderContextOf(Object owner) {
        if (owner instanceof XulBaseActivity) {
            return ReflectionHelpers.getField(owner, "_renderContext");
        }
        return owner instanceof XulBaseDialog ? ReflectionHelpers.getField(owner, "_xulRenderContext") : null;
    }

    /** The last shown dialog still showing whose context is the top page (a page below keeps its own), with a page of its own if paged. */
    private Dialog topDialog(boolean paged) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == topActivity() && (!paged || renderContextOf(dialogs.get(i)) != null)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static String describe(Activity activity) {
        XulBaseActivity page = (XulBaseActivity) activity;
        return page.xulGetCurPageId() + " (" + page.xulGetCurBehaviorName() + ", " + activity.getClass().getSimpleName() + ")";
    }

    /** Prints what changed since the last report: bindings of each page, toasts, dialogs. */
    private void report() {
        for (ActivityController<? extends Activity> controller : running) {
            reportBindings(controller.get(), ((XulBaseActivity) controller.get()).xulGetCurPageId());
        }
        reportItems();
        reportLists();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; shownToasts < toasts.size(); shownToasts++) {
            System.out.println("toast: " + toastText(toasts.get(shownToasts)));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; shownDialogs < dialogs.size(); shownDialogs++) {
            Dialog dialog = dialogs.get(shownDialogs);
            XulRenderContext ctx = renderContextOf(dialog);
            System.out.println("dialog " + dialog.getClass().getSimpleName() + (ctx != null ? " " + ctx.getPage().getId() + ": " + texts(ctx.getPage()) : ": " + texts(dialog.getWindow().getDecorView())));
        }
        // What the app broadcasts that none of its receivers takes goes to another app.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; shownBroadcasts < broadcasts.size(); shownBroadcasts++) {
            Intent intent = broadcasts.get(shownBroadcasts);
            if (shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).isEmpty()) {
                String extras = "";
                for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
                    extras += " " + key + "=" + intent.getExtras().get(key);
                }
                System.out.println("broadcasts " + intent.getAction() + extras + " (outside the app)");
            }
        }
    }

    private void reportBindings(Object owner, String pageId) {
        XulRenderContext ctx = renderContextOf(owner);
        if (ctx == null) {
            return;
        }
        Map<String, String> shown = shownBindings.computeIfAbsent(owner, k -> new HashMap<>());
        for (Map.Entry<String, XulDataNode> binding : new ArrayList<>(ctx.getBindings().entrySet())) {
            String rendering = render(binding.getValue());
            if (!rendering.equals(shown.put(binding.getKey(), rendering))) {
                System.out.println("  " + pageId + " binds " + binding.getKey() + ": " + rendering);
            }
        }
    }

    /** A compact rendering: name(attributes)=value{children}, RENDER_DEPTH levels deep, cut at RENDER_LIMIT characters. */
    public static String render(XulDataNode node) {
        StringBuilder text = new StringBuilder();
        render(node, 0, text);
        return text.length() > RENDER_LIMIT ? text.substring(0, RENDER_LIMIT) + "…" : text.toString();
    }

    private static void render(XulDataNode node, int depth, StringBuilder text) {
        if (node == null || text.length() > RENDER_LIMIT) {
            return;
        }
        text.append(node.getName());
        if (node.getAttributes() != null && !node.getAttributes().isEmpty()) {
            text.append('(');
            for (XulDataNode attr : node.getAttributes().values()) {
                text.append(text.charAt(text.length() - 1) == '(' ? "" : ",").append(attr.getName()).append('=').append(attr.getValue());
            }
            text.append(')');
        }
        if (node.getValue() != null && !node.getValue().trim().isEmpty()) {
            text.append('=').append(node.getValue().trim());
        }
        if (node.getFirstChild() != null && depth == RENDER_DEPTH) {
            text.append("{…}");
        } else if (node.getFirstChild() != null) {
            text.append('{');
            for (XulDataNode child = node.getFirstChild(); child != null; child = child.getNext()) {
                render(child, depth + 1, text);
                text.append(child.getNext() != null ? " " : "");
            }
            text.append('}');
        }
    }

    private static String toastText(Toast toast) {
        View view = toast.getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof CustomToastView) {
            return ReflectionHelpers.getField(((ViewGroup) view).getChildAt(0), "msg");
        }
        return view != null ? texts(view) : ReflectionHelpers.getField(shadowOf(toast), "text");
    }

    /** The texts, images and styles set on a page's views. */
    private static String texts(XulArea area) {
        StringBuilder text = new StringBuilder();
        area.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView view) {
                if (!view.getAttrString("text").isEmpty()) {
                    text.append(view.getId()).append("=\"").append(view.getAttrString("text")).append("\" ");
                }
                if (view.getAttrString("img.0") != null && !view.getAttrString("img.0").isEmpty()) {
                    text.append(view.getId()).append(" image ").append(view.getAttrString("img.0")).append(' ');
                }
                Map<String, XulStyle> styles = ReflectionHelpers.getField(view, "_styles");
                for (XulStyle style : styles.values()) {
                    text.append(view.getId()).append(' ').append(style.getName()).append('=').append(style.getStringValue()).append(' ');
                }
                if (view instanceof XulArea) {
                    text.append(texts((XulArea) view));
                }
                return true;
            }
        });
        return text.toString();
    }

    /** The texts of an Android view tree. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
