#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
varying vec2 texCoord;

uniform float m_FocusRange;
uniform float m_FocusDistance;
uniform float m_XScale;
uniform float m_YScale;
uniform float m_BlurThreshold;
uniform float m_YClip;
uniform mat4 m_ViewProjectionMatrixInverse;
uniform vec3 g_CameraPosition;

void main() {
    vec4 texVal = getColor(m_Texture, texCoord);
    float zBuffer = getDepth(m_DepthTexture, texCoord).r;

    // World position of this pixel from its depth
    vec4 world = m_ViewProjectionMatrixInverse * vec4(texCoord * 2.0 - 1.0, zBuffer * 2.0 - 1.0, 1.0);
    world.xyz /= world.w;

    float unfocus = min(1.0, abs(distance(world.xyz, g_CameraPosition) - m_FocusDistance) / m_FocusRange);
    if( world.y > m_YClip || unfocus < m_BlurThreshold ) {
        gl_FragColor = texVal;
        return;
    }

    vec4 sum = vec4(0.0);
    for( int i = -2; i <= 2; i++ ) {
        for( int j = -2; j <= 2; j++ ) {
            sum += texture2D(m_Texture, texCoord + vec2(float(i) * m_XScale, float(j) * m_YScale));
        }
    }
    gl_FragColor = mix(texVal, sum / 25.0, unfocus);

    #ifdef DEBUG_UNFOCUS
        gl_FragColor.rgb = vec3(unfocus);
    #endif
}
