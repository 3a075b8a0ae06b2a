// Stand-in for Vico charts (com.patrykandpatrick.vico.core.common.shader), which no registry here
// serves.
package com.patrykandpatrick.vico.core.common.shader

class ShaderProvider(val colors: IntArray) {
    companion object { fun verticalGradient(colors: IntArray) = ShaderProvider(colors) }
}
