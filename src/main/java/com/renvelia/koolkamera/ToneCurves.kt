/*
 * Bundles four tone curves, one for overall light and one per colour channel, as an immutable
 * value that getCurve and updateCurve address by CurveChannel.
 */
package com.renvelia.koolkamera

data class ToneCurves(
    val light: ToneCurve,
    val red: ToneCurve,
    val green: ToneCurve,
    val blue: ToneCurve
) {
    companion object {
        fun identity(): ToneCurves = ToneCurves(
            light = ToneCurve.identity(),
            red = ToneCurve.identity(),
            green = ToneCurve.identity(),
            blue = ToneCurve.identity()
        )
    }

    internal fun getCurve(channel: CurveChannel): ToneCurve = when (channel) {
        CurveChannel.LIGHT -> light
        CurveChannel.RED -> red
        CurveChannel.GREEN -> green
        CurveChannel.BLUE -> blue
    }

    internal fun updateCurve(channel: CurveChannel, newCurve: ToneCurve): ToneCurves = when (channel) {
        CurveChannel.LIGHT -> copy(light = newCurve)
        CurveChannel.RED -> copy(red = newCurve)
        CurveChannel.GREEN -> copy(green = newCurve)
        CurveChannel.BLUE -> copy(blue = newCurve)
    }

    /**
     * Compares point lists with the identity curve, so a curve holding an extra point such as
     * (0.5, 0.5) on the diagonal counts as not neutral even though it maps values unchanged.
     */
    val isNeutral: Boolean
        get() {
            val identityCurve = ToneCurve.identity()
            return light == identityCurve && red == identityCurve && green == identityCurve && blue == identityCurve
        }
}
