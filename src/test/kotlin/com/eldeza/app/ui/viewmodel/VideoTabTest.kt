/*
 * Runs the Video tab's resolve view model end to end. Each test seeds a post through
 * StandIn.admin, resolves pasted text, and reads the Success result for medias, qualities, title
 * and cover. Resolved results go to enqueueVideoMedias. The tests then check the download records
 * it inserts, taken as a database diff by added, or the files that finish on disk. Resolving and
 * downloading are asynchronous, so every check first waits with TestDownloads.until or await.
 * Within one test, the view model's state and selection carry over from one resolve to the next.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.ui.components.PreviewSource
import com.eldeza.app.ui.components.prepareSource
import com.eldeza.app.ui.enqueueVideoMedias
import com.eldeza.app.ui.screens.MotionFormat
import com.eldeza.app.ui.screens.VideoStreamMode
import com.eldeza.app.ui.screens.formatMedia
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Video tab through its view models as the main screen builds them, against the stand-in's video sites. */
class VideoTabTest {
    /**
     * Built through its Factory with empty extras. JUnit creates one test-class instance per test
     * method, so each test gets a fresh view model.
     */
    private val vm = VideoResolveViewModel.Factory().create(VideoResolveViewModel::class, CreationExtras.Empty)

    /**
     * Seeds the post the site will answer with: site key, id, title, and video, audio or image
     * entries.
     */
    private fun post(json: String) = StandIn.admin("video/posts", JSONObject(json))

    private fun resolve(text: String): VideoResolveUiState {
        vm.resolve(text)
        // Polls until uiState leaves Loading, then returns whatever it landed on, Success or
        // Error.
        TestDownloads.until { vm.uiState != VideoResolveUiState.Loading }
        return vm.uiState
    }

    /**
     * If the last resolve did not end in Success, the cast throws and the test fails there.
     */
    private fun result() = (vm.uiState as VideoResolveUiState.Success).result

    private val dao = AppDatabase.get().downloadTaskDao()

    /** The download records [enqueue] adds, oldest first. */
    private suspend fun added(enqueue: suspend () -> Unit): List<DownloadTaskEntity> {
        // Ids present before enqueue are excluded, so only newly inserted records are returned.
        // Sorting by id gives insertion order, which SEPARATE mode and the destructuring in the
        // Live test rely on.
        val before = dao.listAll().map { it.id }.toSet()
        enqueue()
        return dao.listAll().filter { it.id !in before }.sortedBy { it.id }
    }

    @Test
    fun `a pasted link resolves with the active account, its quality can be chosen, nothing to parse gives the message`() {
        val cdn = "https://upos-sz-mirrorcos.bilivideo.com/vt"
        post("""{"site":"bilibili","id":"BV1Vt4y1Z7vt","title":"视频页","cover":"https://i0.hdslb.com/vt.jpg","videos":[
            {"q":80,"url":"$cdn/80.m4s"},{"q":32,"url":"$cdn/32.m4s","mp4":"$cdn/32.mp4"}],"audio":{"url":"$cdn/a.m4s"}}""")
        // Clears any stored account for this site, so the first resolve runs without a login.
        runBlocking { VideoAccountRepository(AppDatabase.get().videoAccountDao()).removeAll(VideoPlatform.BILIBILI) }
        // Not logged in: the site answers with one progressive file.
        resolve("看这个 https://www.bilibili.com/video/BV1Vt4y1Z7vt")
        // Without a login, only the entry carrying an mp4 URL comes back as media, not its m4s
        // track.
        assertEquals(listOf("$cdn/32.mp4"), result().medias.map { it.url })
        assertEquals("视频页" to "https://i0.hdslb.com/vt.jpg", result().title to result().cover)

        // An account added by cookie is used by the parser: DASH tracks, quality list.
        StandIn.admin("video/accounts", JSONObject("""{"site":"bilibili","cookie":"SESSDATA=vt-bili","name":"视频号"}"""))
        val accounts = VideoAccountViewModel.Factory().create(VideoAccountViewModel::class, CreationExtras.Empty)
        // save returns the account name the site reports for the cookie, the name seeded just
        // above.
        assertEquals("视频号", runBlocking { accounts.save(VideoPlatform.BILIBILI, "SESSDATA=vt-bili", true) })
        resolve("https://www.bilibili.com/video/BV1Vt4y1Z7vt")
        // With the cookie, every seeded quality is listed in served order, 80 then 32. The default
        // media pairs the first track's URL with the shared audio URL.
        assertEquals(listOf(80, 32), result().qualities.map { it.qn })
        assertEquals("$cdn/80.m4s" to "$cdn/a.m4s", result().medias.single().let { it.url to it.audioUrl })

        vm.selectQuality(32)
        // The wait keys on selectedQn reaching 32, because the update lands asynchronously.
        TestDownloads.until { (vm.uiState as? VideoResolveUiState.Success)?.result?.selectedQn == 32 }
        assertEquals("$cdn/32.m4s", result().medias.single().url)

        // Text without a link, and a link to an id with no seeded post, give two distinct Error
        // states, compared by value.
        assertEquals(VideoResolveUiState.Error("未识别到视频链接"), resolve("一段没有链接的文字"))
        assertEquals(VideoResolveUiState.Error("内容不存在、已删除或不可见"), resolve("https://www.bilibili.com/video/BV1Nope00000"))
    }

    @Test
    fun `selected media are downloaded in the chosen stream mode, images saved as served, HLS saved whole, a video previews`() = runBlocking {
        post("""{"site":"kuaishou","id":"3xvtab000001","title":"图集","images":[
            {"url":"https://p2.a.yximgs.com/ufile/atlas/vt1.jpg","size":3000},{"url":"https://p2.a.yximgs.com/ufile/atlas/vt2.jpg","size":5000}]}""")
        resolve("https://www.kuaishou.com/short-video/3xvtab000001")
        // Index 1 is the second image, the one served at 5000 bytes, which is the length awaited
        // below.
        vm.toggleSelect(1)
        val dir = TestDownloads.reset()
        // The fresh folder becomes the download directory before anything is enqueued.
        TestDownloads.settings.setDownloadDirUri(dir)
        val images = result()
        // Only selected indexes are passed, and the return value is the number enqueued. A single
        // image is saved under the post title as 图集.jpg.
        assertEquals(1, enqueueVideoMedias(TestDownloads.manager, images, images.medias.filterIndexed { i, _ -> i in vm.selected }, VideoStreamMode.MERGE))
        val file = File(dir, "图集.jpg")
        TestDownloads.until { file.length() == 5000L }
        // Decoding the file as an image checks that the bytes were saved as served.
        assertEquals(160, ImageIO.read(file).width)

        // A media with separate tracks: merged, one track, or both as their own files.
        val cdn = "https://upos-sz-mirrorcos.bilivideo.com/vm"
        post("""{"site":"bilibili","id":"BV1Mt4y1Z7vm","title":"分轨","videos":[{"q":80,"url":"$cdn/80.m4s"}],"audio":{"url":"$cdn/a.m4s"}}""")
        StandIn.admin("video/accounts", JSONObject("""{"site":"bilibili","cookie":"SESSDATA=vm-bili","name":"分轨号"}"""))
        assertEquals("分轨号", VideoAccountViewModel.Factory().create(VideoAccountViewModel::class, CreationExtras.Empty)
            .save(VideoPlatform.BILIBILI, "SESSDATA=vm-bili", false))
        resolve("https://www.bilibili.com/video/BV1Mt4y1Z7vm")
        val dash = result()
        // With zero concurrent downloads nothing starts, so each record keeps its fields exactly
        // as enqueued.
        TestDownloads.settings.maxConcurrentDownloads = 0 // queued, so the records stay as enqueued
        for (mode in VideoStreamMode.entries) {
            val added = added { enqueueVideoMedias(TestDownloads.manager, dash, dash.medias, mode) }
            // Records are removed right after capture, so the next mode's diff starts from the
            // same set.
            added.forEach { TestDownloads.manager.remove(it.id) }
            // Gives one string per record: file name, URL tail, merge-audio tail, trimmed. For
            // example, MERGE gives "分轨_1080P.mp4 80.m4s a.m4s", while AUDIO has no merge audio and
            // ends after a.m4s.
            val got = added.map { "${it.fileName} ${it.url.substringAfterLast('/')} ${it.mergeAudioUrl.substringAfterLast('/')}".trim() }
            val want = when (mode) {
                VideoStreamMode.MERGE -> listOf("分轨_1080P.mp4 80.m4s a.m4s")
                VideoStreamMode.AUDIO -> listOf("分轨_1080P.m4a a.m4s")
                VideoStreamMode.VIDEO -> listOf("分轨_1080P.mp4 80.m4s")
                VideoStreamMode.SEPARATE -> listOf("分轨_1080P.mp4 80.m4s", "分轨_1080P.m4a a.m4s")
            }
            assertEquals(want, got, mode.name)
        }
        TestDownloads.reset()
        // Merged: one MP4 with the video and the audio stream.
        val merged = added { enqueueVideoMedias(TestDownloads.manager, dash, dash.medias, VideoStreamMode.MERGE) }.single()
        // await returns the finished record. streams lists the container's stream kinds, and a
        // merged file must list video then audio.
        assertEquals(listOf("video", "audio"), TestDownloads.streams(File(TestDownloads.await(merged.id, 3).savePath)))

        post("""{"site":"acfun","id":"40000777","title":"分片","videos":[{"q":"720P","url":"https://tx-safety-video.acfun.cn/vt/720.m3u8"}]}""")
        resolve("https://www.acfun.cn/v/ac40000777")
        // An m3u8 playlist still ends as a single task whose saved file holds both streams.
        val hls = added { enqueueVideoMedias(TestDownloads.manager, result(), result().medias, VideoStreamMode.MERGE) }.single()
        assertEquals(listOf("video", "audio"), TestDownloads.streams(File(TestDownloads.await(hls.id, 3).savePath)))

        post("""{"site":"douyin","id":"7300000000000000777","title":"预览","videos":[{"q":"720p","url":"https://v26-web.douyinvod.com/vt/720.mp4","size":6000}]}""")
        resolve("https://www.douyin.com/video/7300000000000000777")
        // For a single remote mp4, prepareSource yields a Local source whose uri is a file URI.
        // That file is filled in the background, so the test polls its streams before closing the
        // source.
        val source = prepareSource(result().medias.single()) as PreviewSource.Local
        val local = File(URI(source.uri))
        TestDownloads.until { TestDownloads.streams(local) == listOf("video", "audio") }
        source.close()
    }

    @Test
    fun `a Live picture saved as 视频 gives its motion part as MP4, as Live 图 a clip that plays in full, a still stays a picture`() = runBlocking {
        // No post is seeded for this link; its medias include a still and one with a motionUrl.
        resolve("https://weibo.com/1234567890/NstandinA")
        val dir = TestDownloads.reset()
        TestDownloads.settings.setDownloadDirUri(dir)
        // In VIDEO format a Live picture becomes its motion part while a still stays as it is,
        // hence jpg and mp4.
        val saved = result().medias.map { formatMedia(it, MotionFormat.VIDEO) }
        val tasks = added { enqueueVideoMedias(TestDownloads.manager, result(), saved, VideoStreamMode.MERGE) }
        val (still, live) = tasks.map { File(TestDownloads.await(it.id, 3).savePath) }
        assertEquals("jpg" to "mp4", still.extension to live.extension)
        // take(1) checks only that the first stream is video.
        assertEquals(listOf("video"), TestDownloads.streams(live).take(1))
        assertTrue(ImageIO.read(still).width > 0)

        val motion = result().medias.first { it.motionUrl.isNotBlank() }
        // In LIVE format the media saves one file that embeds an MP4 clip after the picture data.
        val task = added { enqueueVideoMedias(TestDownloads.manager, result(), listOf(formatMedia(motion, MotionFormat.LIVE)), VideoStreamMode.MERGE) }.single()
        val photo = File(TestDownloads.await(task.id, 3).savePath).readBytes()
        // ISO-8859-1 maps each byte to one char, so the 4-char window matches the box type "ftyp".
        // The 4-byte box size just before it is why the copy starts at ftyp - 4.
        val ftyp = (0 until photo.size - 4).first { String(photo, it, 4, Charsets.ISO_8859_1) == "ftyp" }
        val clip = File.createTempFile("clip", ".mp4").apply { deleteOnExit(); writeBytes(photo.copyOfRange(ftyp - 4, photo.size)) }
        // ffmpeg honours the clip's edit lists, as players do.
        val decode = ProcessBuilder("ffmpeg", "-nostats", "-i", clip.path, "-map", "0:v", "-f", "null", "-").redirectErrorStream(true).start()
        // With stderr merged into stdout, the last "frame=" progress line holds the total number
        // of decoded frames.
        val frames = Regex("""frame=\s*(\d+)""").findAll(decode.inputStream.bufferedReader().readText()).last().groupValues[1]
        assertEquals("20", frames)
    }
}
