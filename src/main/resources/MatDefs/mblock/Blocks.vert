#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;

attribute vec3 inPosition;
attribute vec3 inNormal;
attribute vec4 inColor;

varying float shade;

void main() {
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
    // Tops brightest, sides a little darker, bottoms darkest.
    float dirShade = 0.8 + 0.2 * inNormal.y - 0.05 * abs(inNormal.x);
    float light = max(inColor.a, max(inColor.r, max(inColor.g, inColor.b)));
    shade = dirShade * (0.25 + 0.75 * light);
}
