/*
 * Drives the blog-posting screens end to end under Robolectric against the in-process backend from
 * TestSupport.server(), and checks what lands on the server, in SQLite and in the calling screens.
 * The helpers build each test's fixtures: picture writes a one-colour JPEG through the MediaStore
 * content resolver and returns its file, topic creates a topic through a backend call, compose
 * opens the multi-picture composer for a topic, and posted finds a user's server-side blog by its
 * exact text. upload runs the upload service by hand and polls its private busy flag, so it must
 * be called after the composer has started the service and before the backend is checked. Outage
 * cases set server.setDown inside try/finally so later steps always see a working backend.
 */
package com.zaldario.app.activity;

import static com.zaldario.app.activity.BlogsTestSupport.call;
import static com.zaldario.app.activity.BlogsTestSupport.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.TestSupport;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.fragment.main.MainLogFragment;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.local.image.ImageItem;
import com.zaldario.app.service.UploadImageService;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol.BlogDetail;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Posting a blog into a topic with pictures, and the quick post, against the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostBlogTest {

    /** A picture put into the device's MediaStore (Robolectric's), as a camera would; its file. */
    private static File picture(String name, int rgb, int width, int height) throws Exception {
        // Every pixel gets the same colour, so after JPEG compression a pixel near the centre
        // still reads close to that colour, which the first test checks with a tolerance.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is filed under the camera folder, like a shot taken by the device camera.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        ContentResolver resolver = ZaldarioApplication.getGlobalContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            ImageIO.write(image, "jpg", out);
        }
        // The DATA column is read back after writing so the returned File is the path the resolver
        // assigned; the first test matches this path against ImageItem.imagePath in the picker
        // grid.
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    /**
     * Creates the topic on the backend as owner and returns the id from the response; the
     * description is the name plus a fixed suffix.
     */
    private static long topic(UserProfile owner, String name) throws Exception {
        return call(owner, Command.CREATE_TOPIC_REQ, r -> r.getCreateTopicReqBuilder().setTopicName(name)
                .setTopicDesc(name + "，大家一起来发照片吧")).getCreateTopicResp().getTopicId();
    }

    /**
     * The topic id and a fixed topic name go in as extras, and setup() runs the lifecycle so the
     * views exist before any click.
     */
    private static PostMultiImageActivity compose(long topicId) {
        Intent intent = new Intent(ZaldarioApplication.getGlobalContext(), PostMultiImageActivity.class)
                .putExtra("topicId", topicId).putExtra("topicName", "街拍");
        return Robolectric.buildActivity(PostMultiImageActivity.class, intent).setup().get();
    }

    /**
     * Returns the first of the user's server blogs whose content equals text exactly, or null when
     * none does; tests use null to prove a post did not arrive.
     */
    private static BlogDetail posted(ZaldarioServer server, UserProfile user, String text) {
        return server.blogs(user.getUserId()).stream().filter(b -> text.equals(b.getBlogContent())).findFirst()
                .orElse(null);
    }

    /** Runs the upload service as the poster starts it, until its queue is done. */
    private static void upload(Intent start) throws Exception {
        // The service is created through Robolectric, but onStartCommand is called directly with
        // the given intent and start id 1.
        UploadImageService service = Robolectric.buildService(UploadImageService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // isUpload is private, so it is read by reflection; waitUntil polls until it turns false,
        // and the second test shows this also returns when the uploads failed.
        Field busy = UploadImageService.class.getDeclaredField("isUpload");
        busy.setAccessible(true);
        TestSupport.waitUntil(() -> {
            try {
                return !busy.getBoolean(service);
            } catch (IllegalAccessException e) {
                // An access failure becomes an AssertionError so the polling lambda throws no
                // checked exception.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aPostWithTextAndTwoPicturesReachesTheBackendAndShowsInTheTopic() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile me = user("13930000001", "摄影师");
        long topicId = topic(me, "街拍");
        // The two pictures differ in colour and orientation, 40x30 red and 30x40 blue, so the
        // checks below can tell the uploaded files apart.
        File red = picture("red.jpg", 0xFF0000, 40, 30), blue = picture("blue.jpg", 0x0000FF, 30, 40);
        LocalTopicDetail topic = new LocalTopicDetail();
        topic.setTopicId(topicId);
        topic.setTopicName("街拍");
        // The topic page is opened before posting so the test can later see whether the new post
        // shows in its list without reopening it.
        TopicListActivity topicPage = Robolectric.buildActivity(TopicListActivity.class, new Intent(
                ZaldarioApplication.getGlobalContext(), TopicListActivity.class).putExtra("topicDetail", topic)).setup().get();
        PostMultiImageActivity post = compose(topicId);

        ((LinearLayout) post.findViewById(R.id.layout_img1)).getChildAt(0).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        // The first child of the image row starts the picker, and the test requires the set_key
        // extra to be 9.
        assertEquals(9, pick.getIntExtra("set_key", 0));
        ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, pick).setup().get();
        GridView grid = select.findViewById(R.id.image_gridView);
        for (File f : new File[] {red, blue}) {
            // Adapter index 0 is skipped, and the files are clicked in the order red then blue, so
            // the selection order matches the sent array below.
            for (int i = 1; i < grid.getAdapter().getCount(); i++) {
                if (f.getPath().equals(((ImageItem) grid.getAdapter().getItem(i)).imagePath)) {
                    grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_image).performClick();
                }
            }
        }
        select.findViewById(R.id.lay_right).performClick();
        // The picker's result intent is handed to the composer as the answer to its own pick
        // request.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ((EditText) post.findViewById(R.id.blog_content)).setText("今天的街拍");
        post.findViewById(R.id.lay_right).performClick();
        // The test runs the exact intent the composer used to start the upload service.
        upload(shadowOf(post).getNextStartedService());

        BlogDetail blog = posted(server, me, "今天的街拍");
        assertEquals(topicId, blog.getTopicId());
        assertEquals(2, blog.getBlogPicUrlCount());
        File[] sent = {red, blue};
        for (int i = 0; i < 2; i++) {
            byte[] http;
            // Each picture URL is fetched over HTTP from the backend.
            try (InputStream in = new URL(blog.getBlogPicUrl(i)).openStream()) {
                http = in.readAllBytes();
            }
            // The uploaded bytes must equal the file FileUtil.getScaleFile gives for the original
            // path, so the scaled copy is what went up, byte for byte.
            assertArrayEquals(Files.readAllBytes(FileUtil.getScaleFile(sent[i].getAbsolutePath()).toPath()), http);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(http));
            // Width 40 then 30 shows order and orientation both held; the red channel at (15,15)
            // must be near 0xFF for red and near 0 for blue, within 16 to allow for JPEG loss.
            assertEquals(i == 0 ? 40 : 30, image.getWidth());
            assertEquals(i == 0 ? 0xFF : 0, (image.getRGB(15, 15) >> 16) & 0xFF, 16);
        }
        ListView topicList = topicPage.findViewById(R.id.content_list);
        boolean shown = false;
        for (int i = 0; i < topicList.getAdapter().getCount(); i++) {
            // The topic list may hold other item types, so only LocalBlogDetail rows are compared
            // by content.
            Object item = topicList.getAdapter().getItem(i);
            shown |= item instanceof LocalBlogDetail && "今天的街拍".equals(((LocalBlogDetail) item).getBlogContent());
        }
        assertTrue(shown);
    }

    @Test
    public void withTheBackendDownThePostStaysInSqliteAndIsSentWhenTheServiceStartsAgain() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile me = user("13930000002", "地铁里的人");
        long topicId = topic(me, "信号不好");
        ImageItem item = new ImageItem();
        // The picker is skipped: a one-item ImageItem list with the picture path is returned
        // directly under the imageSelect extra.
        item.imagePath = picture("tunnel.jpg", 0x00FF00, 20, 20).getAbsolutePath();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(item);
        PostMultiImageActivity post = compose(topicId);
        ((LinearLayout) post.findViewById(R.id.layout_img1)).getChildAt(0).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("imageSelect", picked));
        ((EditText) post.findViewById(R.id.blog_content)).setText("隧道里发的");

        // Both the post click and the upload run happen while the backend is down; finally brings
        // it back even if the upload wait throws.
        server.setDown(true);
        try {
            post.findViewById(R.id.lay_right).performClick();
            upload(shadowOf(post).getNextStartedService());
        } finally {
            server.setDown(false);
        }
        DBAccesser db = DBAccesser.getInstance(ZaldarioApplication.getGlobalContext());
        // The failed post is kept in SQLite under this user's id, read with 0 as the second
        // argument, and the server holds no such blog.
        assertEquals("隧道里发的", db.getPostFailBlog(me.getUserId(), 0).get(0).getContent());
        assertNull(posted(server, me, "隧道里发的"));

        // A plain start intent with no post extras makes the service send what SQLite kept;
        // afterwards the blog carries its one picture and the failed list is empty.
        upload(new Intent(ZaldarioApplication.getGlobalContext(), UploadImageService.class));
        assertEquals(1, posted(server, me, "隧道里发的").getBlogPicUrlCount());
        assertTrue(db.getPostFailBlog(me.getUserId(), 0).isEmpty());
    }

    @Test
    public void aQuickPostWithTextAndAPlaceReachesTheBackend() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile me = user("13930000003", "随手拍");
        Application app = (Application) ZaldarioApplication.getGlobalContext();
        // Location permission and a last known GPS fix are set on the shadows before any screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9320);
        here.setLongitude(116.3925);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, here);
        // The location service is stopped first; the wait below then requires BaiduLocationUtil to
        // report a location once the post screen is up.
        BaiduLocationUtil.stopLocationService();

        PostBlogsListActivity myPosts = Robolectric.buildActivity(PostBlogsListActivity.class).setup().get();
        // The quick post screen is started from my posts so that its result can be fed back to
        // that screen at the end.
        myPosts.findViewById(R.id.lay_right).performClick();
        Intent toPost = shadowOf(myPosts).getNextStartedActivity();
        PostBlogActivity post = Robolectric.buildActivity(PostBlogActivity.class, toPost).setup().get();
        TestSupport.waitUntil(() -> BaiduLocationUtil.getLastKnownLocation() != null);
        // the camera left before any picture exists: the form stays as it was
        post.findViewById(R.id.post_image).performClick();
        Intent toCamera = shadowOf(post).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        // Backing out of the camera hands its own result code and intent back to the post screen;
        // with no text and no picture txt_right stays disabled.
        camera.onBackPressed();
        shadowOf(post).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertFalse(post.findViewById(R.id.txt_right).isEnabled());
        ((EditText) post.findViewById(R.id.blog_content)).setText("路过学校门口");
        post.findViewById(R.id.post_location_lay).performClick();
        Intent choose = shadowOf(post).getNextStartedActivity();
        ChoosePoiActivity places = Robolectric.buildActivity(ChoosePoiActivity.class, choose).setup().get();
        ListView list = places.findViewById(R.id.poi_list);
        // The place list is awaited until it has more than one row; row 0 is picked and its
        // poi_name extra becomes the expected place.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 0, 0);
        String place = shadowOf(places).getResultIntent().getStringExtra("poi_name");
        shadowOf(post).receiveResult(choose, Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertEquals(place, ((TextView) post.findViewById(R.id.post_location_text)).getText().toString());
        post.findViewById(R.id.post_image).performClick();
        // A picture file is returned as the camera result under the picture extra.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("picture", picture("gate.jpg", 0x3366CC, 40, 30)));

        // the picture goes up, then the post itself fails: the form is cleared
        post.findViewById(R.id.txt_right).performClick();
        // mUploadTask is private in MainLogFragment and is reached by reflection on the fragment
        // in post_blog; get() blocks until the picture upload ends, so only the post itself meets
        // the downed backend.
        Field task = MainLogFragment.class.getDeclaredField("mUploadTask");
        task.setAccessible(true);
        ((ImageUploadTask) task.get(post.getFragmentManager().findFragmentById(R.id.post_blog))).get();
        server.setDown(true);
        try {
            // An emptied content box is the sign that the failed post was handled; the server must
            // then hold no such blog.
            TestSupport.waitUntil(() -> ((EditText) post.findViewById(R.id.blog_content)).length() == 0);
        } finally {
            server.setDown(false);
        }
        assertNull(posted(server, me, "路过学校门口"));
        ((EditText) post.findViewById(R.id.blog_content)).setText("路过学校门口");
        // The text is typed again and posted with the backend back up.
        post.findViewById(R.id.txt_right).performClick();

        TestSupport.waitUntil(post::isFinishing);
        BlogDetail blog = posted(server, me, "路过学校门口");
        assertEquals(place, blog.getPoiName());
        assertFalse(place.isEmpty());
        // The blog has no picture URLs, so the picture from the cleared form does not carry over
        // to the second attempt.
        assertEquals(0, blog.getBlogPicUrlCount());
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // The result intent carries a LocalBlogDetail under INTENT_BLOG_DETAIL whose id must equal
        // the server's blog id.
        LocalBlogDetail back = (LocalBlogDetail) shadowOf(post).getResultIntent()
                .getSerializableExtra(ZaldarioConstants.INTENT_BLOG_DETAIL);
        assertEquals(blog.getBlogId(), back.getBlogId());
        assertEquals("路过学校门口", back.getBlogContent());
        assertEquals(place, back.getPoiName());
        assertNull(back.getBlogPicUrl());
        // my posts puts it in front of its list
        ListView postsList = myPosts.findViewById(R.id.my_info_list);
        // The list's adapter must exist before the result arrives; rowText then reads the first
        // row after the header views.
        TestSupport.waitUntil(() -> postsList.getAdapter() != null);
        shadowOf(myPosts).receiveResult(toPost, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        assertEquals("路过学校门口", BlogsTestSupport.rowText(postsList.getAdapter(), postsList.getHeaderViewsCount(),
                R.id.blog_txt));
    }

    @Test
    public void aQuickPostShowsInMyPostsWhenTheirFirstPageHadFailedToLoad() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile me = user("13930000005", "断网的人");
        PostBlogsListActivity myPosts;
        Intent toPost;
        PostBlogActivity post;
        // The backend goes down before my posts opens, so its first page request fails, and the
        // post sent after it fails too.
        server.setDown(true);
        try {
            myPosts = Robolectric.buildActivity(PostBlogsListActivity.class).setup().get();
            myPosts.findViewById(R.id.lay_right).performClick();
            toPost = shadowOf(myPosts).getNextStartedActivity();
            post = Robolectric.buildActivity(PostBlogActivity.class, toPost).setup().get();
            ((EditText) post.findViewById(R.id.blog_content)).setText("网络回来了");
            post.findViewById(R.id.txt_right).performClick();
            // the post fails after the list's first page, which went out before it
            TestSupport.waitUntil(() -> ((EditText) post.findViewById(R.id.blog_content)).length() == 0);
        } finally {
            server.setDown(false);
        }
        ListView postsList = myPosts.findViewById(R.id.my_info_list);
        // A null adapter shows the first page never loaded.
        assertNull(postsList.getAdapter());
        ((EditText) post.findViewById(R.id.blog_content)).setText("网络回来了");
        post.findViewById(R.id.txt_right).performClick();
        TestSupport.waitUntil(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // Delivering the post result must still create the adapter and put the new post in the
        // first row.
        shadowOf(myPosts).receiveResult(toPost, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        TestSupport.waitUntil(() -> postsList.getAdapter() != null);
        assertEquals("网络回来了", BlogsTestSupport.rowText(postsList.getAdapter(), postsList.getHeaderViewsCount(),
                R.id.blog_txt));
        assertEquals("网络回来了", posted(server, me, "网络回来了").getBlogContent());
    }

    @Test
    public void afterARotationTheQuickPostShowsOneFormAndItsTextReachesTheBackend() throws Exception {
        ZaldarioServer server = TestSupport.server();
        UserProfile me = user("13930000006", "横屏党");
        ActivityController<PostBlogActivity> screen = Robolectric.buildActivity(PostBlogActivity.class).setup();
        // recreate() stands in for a rotation, and idling the main looper runs the work it queued.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        PostBlogActivity post = screen.get();

        // Exactly one child in post_blog means the form was not added a second time after
        // recreation.
        assertEquals(1, ((ViewGroup) post.findViewById(R.id.post_blog)).getChildCount());
        ((EditText) post.findViewById(R.id.blog_content)).setText("转过来再发");
        post.findViewById(R.id.txt_right).performClick();
        TestSupport.waitUntil(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        assertEquals("转过来再发", posted(server, me, "转过来再发").getBlogContent());
    }

    @Test
    public void aPostWithNoTextAndNoPictureIsRefused() throws Exception {
        UserProfile me = user("13930000004", "沉默的人");
        PostMultiImageActivity post = compose(topic(me, "安静角落"));
        EditText text = post.findViewById(R.id.blog_content);

        // With no picture chosen, the post button is enabled only while the text is non-empty.
        assertFalse(post.findViewById(R.id.lay_right).isEnabled());
        text.setText("说一句");
        assertTrue(post.findViewById(R.id.lay_right).isEnabled());
        text.setText("");
        assertFalse(post.findViewById(R.id.lay_right).isEnabled());
    }
}
