#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;
uniform mat4 g_WorldViewMatrix;
uniform mat3 g_NormalMatrix;
uniform mat4 g_WorldMatrix;

attribute vec3 inPosition;
attribute vec3 inNormal;

varying vec3 worldPos;
varying vec3 viewPos;
varying vec3 normal;

void main() {
    worldPos = (g_WorldMatrix * vec4(inPosition, 1.0)).xyz;
    viewPos = (g_WorldViewMatrix * vec4(inPosition, 1.0)).xyz;
    normal = normalize(g_NormalMatrix * inNormal);
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
