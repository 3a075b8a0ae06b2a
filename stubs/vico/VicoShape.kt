// Stand-in for Vico charts (com.patrykandpatrick.vico.core.common.shape), which no registry here
// serves: shapes are taken and not drawn (bars are plain rectangles).
package com.patrykandpatrick.vico.core.common.shape

interface Shape {
    companion object { val Rectangle: Shape = object : Shape {} }
}

class CorneredShape : Shape { companion object }

class DashedShape(val shape: Shape, val dashLengthDp: Float, val gapLengthDp: Float) : Shape
