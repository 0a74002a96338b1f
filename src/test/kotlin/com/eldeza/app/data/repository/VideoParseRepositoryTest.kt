/*
 * Parses pasted text and links from seven video and picture platforms through VideoParseRepository
 * and compares the media URLs it chooses. Posts and platform accounts are seeded through
 * StandIn.admin before parsing. Accounts are saved through VideoAccountRepository, whose database
 * all tests share, so a login saved or removed in one test remains for the next. The tests check
 * the stream chosen on each platform, that note text is kept as written, that a video note with no
 * stream fails instead of falling back to its pictures, and that a note needing login fails with
 * the login hint when no account is saved.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.network.video.userMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Video/image posts of each platform, parsed through the repository as the program builds it, against the stand-in. */
class VideoParseRepositoryTest {
    private val accounts = VideoAccountRepository(AppDatabase.get().videoAccountDao())
    private val repository = VideoParseRepository(accounts)

    /**
     * Registers one post, described by the JSON text, through StandIn.admin.
     */
    private fun post(json: String) = StandIn.admin("video/posts", JSONObject(json))

    /** Each media as "url", plus " +audio <url>" / " +motion <url>" when it has them. */
    private fun VideoParseResult.mediaList() = medias.map { m ->
        m.url + (if (m.audioUrl.isNotBlank()) " +audio ${m.audioUrl}" else "") + (if (m.motionUrl.isNotBlank()) " +motion ${m.motionUrl}" else "")
    }

    @Test
    fun `a post of each platform is parsed from pasted text into its media, short links expanded first`() = runBlocking {
        // All bilibili stream URLs share this prefix, so the expected line can be written from it.
        val cdn = "https://upos-sz-mirrorcos.bilivideo.com/t"
        // Of the three bilibili streams, 116 carries codec 12, 80 has no codec field and 32 also
        // has an mp4 URL; the expected choice is 80 with the audio track.
        post("""{"site":"bilibili","id":"BV1Tt4y1Z7aa","short":"tBili1","title":"B","videos":[
            {"q":116,"codec":12,"url":"$cdn/116-hevc.m4s"},{"q":80,"url":"$cdn/80.m4s"},{"q":32,"url":"$cdn/32.m4s","mp4":"$cdn/32.mp4"}],
            "audio":{"url":"$cdn/audio.m4s"}}""")
        // Two douyin streams with sizes; the 1080p one is expected.
        post("""{"site":"douyin","id":"7300000000000000099","short":"tDy1","title":"D","videos":[
            {"q":"1080p","url":"https://v26-web.douyinvod.com/t/1080.mp4","size":9000},{"q":"540p","url":"https://v26-web.douyinvod.com/t/540.mp4","size":3000}]}""")
        post("""{"site":"kuaishou","id":"3xtest000002","short":"tKs1","title":"K","images":[
            {"url":"https://p2.a.yximgs.com/ufile/atlas/t1.jpg"},{"url":"https://p2.a.yximgs.com/ufile/atlas/t2.jpg"}]}""")
        // The reposted weibo post offers hd and 720p streams; the 720p URL is expected.
        post("""{"site":"weibo","id":"Tinner01","mid":"4990000000000099","uid":2000000002,"title":"W","videos":[
            {"q":"mp4_hd_mp4","url":"https://f.video.weibocdn.com/t/hd.mp4"},{"q":"mp4_720p_mp4","url":"https://f.video.weibocdn.com/t/720.mp4"}]}""")
        // The outer post has no media, only a retweet_of pointing at Tinner01.
        post("""{"site":"weibo","id":"Touter01","uid":2000000001,"text":"转发","retweet_of":"Tinner01"}""")
        // AcFun streams are HLS playlists; the first, 1080P, is expected unchanged.
        post("""{"site":"acfun","id":"40000099","title":"A","videos":[
            {"q":"1080P","url":"https://tx-safety-video.acfun.cn/t/1080.m3u8"},{"q":"720P","url":"https://tx-safety-video.acfun.cn/t/720.m3u8"}]}""")
        // The second image sets original to false, so its platform URL is kept, while the first
        // becomes an sns-img-bd URL built from the part between the last slash and the !.
        post("""{"site":"xhs","id":"65f0test0001a2b3c4d5e6","short":"tXhs1","title":"X","images":[
            {"url":"https://sns-webpic-qc.xhscdn.com/202401011200/aa/1040gtest01!nd_dft_wlteh_webp_3"},
            {"url":"https://sns-webpic-qc.xhscdn.com/202401011200/bb/1040gtest02!nd_dft_wlteh_webp_3","original":false}]}""")
        // The pixiv originals are expected unchanged, one per page, in order.
        post("""{"site":"pixiv","id":"110000099","title":"P","images":[
            {"url":"https://i.pximg.net/img-original/img/2023/11/15/07/16/40/110000099_p0.png"},
            {"url":"https://i.pximg.net/img-original/img/2023/11/15/07/16/40/110000099_p1.jpg"}]}""")
        // Accounts are registered on the server before they are saved. save returns the account's
        // name, or an empty string when the seeded account has none.
        StandIn.admin("video/accounts", JSONObject("""{"site":"bilibili","cookie":"SESSDATA=t-bili","name":"测试号"}"""))
        StandIn.admin("video/accounts", JSONObject("""{"site":"xhs","cookie":"web_session=t-xhs"}"""))
        assertEquals("测试号", accounts.save(VideoPlatform.BILIBILI, "SESSDATA=t-bili"))
        assertEquals("", accounts.save(VideoPlatform.XHS, "web_session=t-xhs"))

        // Each case pairs pasted text, with the link mixed into other words, and the expected
        // mediaList lines in order.
        val cases = listOf(
            // Logged in: the best H.264 DASH track and the audio track.
            "【B】 https://b23.tv/tBili1 复制打开" to listOf("$cdn/80.m4s +audio $cdn/audio.m4s"),
            // The largest ratio the play API answers for.
            "6.1 复制打开抖音 https://v.douyin.com/tDy1/ 看看" to listOf("https://v26-web.douyinvod.com/t/1080.mp4"),
            "https://v.kuaishou.com/tKs1 快手" to listOf("https://p2.a.yximgs.com/ufile/atlas/t1.jpg", "https://p2.a.yximgs.com/ufile/atlas/t2.jpg"),
            // A repost without media of its own gives the reposted post's 720p video.
            "https://weibo.com/2000000001/Touter01" to listOf("https://f.video.weibocdn.com/t/720.mp4"),
            "https://www.acfun.cn/v/ac40000099" to listOf("https://tx-safety-video.acfun.cn/t/1080.m3u8"),
            // The watermark-free original where it exists, else the platform's image.
            "http://xhslink.com/a/tXhs1 复制本条信息" to listOf(
                "https://sns-img-bd.xhscdn.com/1040gtest01",
                "https://sns-webpic-qc.xhscdn.com/202401011200/bb/1040gtest02!nd_dft_wlteh_webp_3",
            ),
            "https://www.pixiv.net/artworks/110000099" to listOf(
                "https://i.pximg.net/img-original/img/2023/11/15/07/16/40/110000099_p0.png",
                "https://i.pximg.net/img-original/img/2023/11/15/07/16/40/110000099_p1.jpg",
            ),
        )
        for ((text, expected) in cases) {
            // parse must return a result for every case; the !! fails the test if it returns null.
            assertEquals(expected, repository.parse(text)!!.mediaList(), text)
        }
    }

    @Test
    fun `a Xiaohongshu note keeps the word undefined in its own text, a video note without a stream is not saved as its pictures`() = runBlocking {
        // The title and text both contain the word undefined, and it must survive parsing.
        post("""{"site":"xhs","id":"65f0test0002a2b3c4d5e6","title":"undefined 的由来","text":"返回值是 undefined","images":[
            {"url":"https://sns-webpic-qc.xhscdn.com/202401011200/cc/1040gtest03!nd_dft_wlteh_webp_3"}]}""")
        // A video note whose only stream has an empty URL, alongside one picture.
        post("""{"site":"xhs","id":"65f0test0003a2b3c4d5e6","title":"V","videos":[{"q":"h264","url":""}],"images":[
            {"url":"https://sns-webpic-qc.xhscdn.com/202401011200/dd/1040gtest04!nd_dft_wlteh_webp_3"}]}""")
        StandIn.admin("video/accounts", JSONObject("""{"site":"xhs","cookie":"web_session=t-xhs"}"""))
        assertEquals("", accounts.save(VideoPlatform.XHS, "web_session=t-xhs"))
        val note = repository.parse("https://www.xiaohongshu.com/explore/65f0test0002a2b3c4d5e6")!!
        assertEquals(listOf("undefined 的由来", "返回值是 undefined"), listOf(note.title, note.text))
        // The empty stream makes parse throw instead of returning the picture.
        assertThrows<VideoParseException> { runBlocking { repository.parse("https://www.xiaohongshu.com/explore/65f0test0003a2b3c4d5e6") } }
        // Keeps the test method's return type Unit instead of the exception that assertThrows
        // returns.
        Unit
    }

    @Test
    fun `a post that needs login is refused with the login hint when no account is saved`() = runBlocking {
        // Removes every saved XHS account, including one saved by another test in the shared
        // database.
        accounts.removeAll(VideoPlatform.XHS)
        val error = assertThrows<VideoParseException> {
            runBlocking { repository.parse("https://www.xiaohongshu.com/explore/65f0standin0001a2b3c4d") }
        }
        // userMessage turns the exception into the text shown to the user.
        assertEquals("小红书要求登录后才能查看笔记内容，请先到「账号」页登录小红书", error.userMessage())
    }
}
