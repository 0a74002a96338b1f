package com.eldeza.app.data.download

/**
 * 单个分片 / 区间请求的结论。
 *
 * - [OK]：区间完整写入；
 * - [FAILED]：重试用尽仍失败；
 * - [RANGE_IGNORED]：服务器对 Range 请求回了 200（忽略 Range），调用方应改走整流下载。
 */
enum class ChunkResult { OK, FAILED, RANGE_IGNORED }
