/*
 * Receives the events of a VideoExporter used for a watermark export and turns each outcome into a
 * single answer on the Flutter result. Cancel, error and success each release the exporter first,
 * then send a map with isSuccess, errorCode, error and video_destion_url. On error the file at
 * sourcePath is deleted, while on success that same path is returned together with the video size
 * rounded down to multiples of 16.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import com.cydelor.codecsdk.base.bean.VideoInfo
import com.cydelor.codecsdk.base.error.CodecError
import com.cydelor.codecsdk.base.error.CodecErrors
import com.cydelor.codecsdk.base.exporter.VideoExporter
import com.cydelor.common.utils.FileUtils
import com.cydelor.common.utils.LogUtils
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel

class WaterMarkExportCallback(
    private val plugin: FlutterWaterMarkPlugin,
    private val exporter: VideoExporter?,
    private val startTime: Long,
    private val result: MethodChannel.Result,
    private val videoInfo: VideoInfo,
    private val sourcePath:String,
    private val destUrl:String
) : VideoExporter.Callback {
    /**
     * A cancel is reported with errorCode -1 and the text "canceled".
     */
    override fun onCancel(host: VideoExporter) {
        exporter?.release()
        result.success(
            mapOf(
                "isSuccess" to false,
                "errorCode" to -1,
                "error" to "canceled",
                "video_destion_url" to destUrl
            )
        )
    }

    /**
     * A hardware transcoding failure is only logged differently; both kinds of error are answered
     * the same way.
     */
    override fun onError(host: VideoExporter, error: CodecError) {
        if (error == CodecErrors.HARDWARE_TRANSCODE_FAILED) {
            LogUtils.log(
                plugin.tag(),
                "硬转码失败转软解码 code: ${error.code} msg: ${error.msg}"
            )
        } else {
            LogUtils.log(plugin.tag(), "\n裁切转码失败了")
        }
        exporter?.release()
        //导出失败，删除文件
        FileUtils.delete(sourcePath)
        println("addWaterMark export error ${error.code} ${error.msg}")
        val resultMap = mapOf(
            "isSuccess" to false,
            "errorCode" to error.code,
            "error" to error.msg,
            "video_destion_url" to destUrl
        )
        result.success(resultMap)
    }

    override fun onProgress(host: VideoExporter, progress: Float) {
        LogUtils.log(
            plugin.tag(),
            "转码进度: " + (progress * 1000).toInt() / 1000.0f
        )
    }

    override fun onSuccess(host: VideoExporter) {
        exporter?.release()
        Log.d(
            plugin.tag(),
            "addWaterMark export success costTime = ${System.currentTimeMillis() - startTime}ms"
        )
        val resultMap = mapOf(
            "isSuccess" to true, "errorCode" to 0, "error" to "",
            "width" to videoInfo.width / 16 * 16,
            "height" to videoInfo.height / 16 * 16,
            "video_destion_url" to sourcePath
        )
        result.success(resultMap)
    }

    /**
     * No work is done on start, and the result is answered only by the later end events.
     */
    override fun onStart(host: VideoExporter) {
    }

}
