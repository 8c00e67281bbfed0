#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
varying vec2 texCoord;

uniform float m_BlurDistance;
uniform float m_XScale;
uniform float m_YScale;
uniform float m_AttenuationDistance;
uniform float m_WaterLevel;
uniform vec4 m_BaseColor;
uniform vec4 m_DepthColor;

uniform vec2 g_FrustumNearFar;
uniform vec3 g_CameraPosition;

void main() {
    vec4 texVal = getColor(m_Texture, texCoord);
    float zBuffer = getDepth(m_DepthTexture, texCoord).r;

    // Eye distance from the depth buffer value, as in jME's DepthOfField.frag
    float a = g_FrustumNearFar.y / (g_FrustumNearFar.y - g_FrustumNearFar.x);
    float b = g_FrustumNearFar.y * g_FrustumNearFar.x / (g_FrustumNearFar.x - g_FrustumNearFar.y);
    float z = b / (zBuffer - a);

    float unfocus = clamp(z / m_BlurDistance, 0.0, 1.0);
    float attenuation = clamp(z / m_AttenuationDistance, 0.0, 1.0);
    float brightness = clamp(1.0 - (m_WaterLevel - g_CameraPosition.y) / m_AttenuationDistance, 0.2, 1.0);

    vec4 sum = vec4(0.0);
    for( int i = -2; i <= 2; i++ ) {
        for( int j = -2; j <= 2; j++ ) {
            sum += texture2D(m_Texture, texCoord + vec2(float(i) * m_XScale, float(j) * m_YScale));
        }
    }
    vec4 color = mix(texVal, sum / 25.0, unfocus) * m_BaseColor;
    color = mix(color, m_DepthColor, attenuation) * brightness;
    gl_FragColor = vec4(color.rgb, 1.0);

    #ifdef DEBUG_UNFOCUS
        gl_FragColor.rgb = vec3(unfocus);
    #endif
    #ifdef DEBUG_ATTENUATION
        gl_FragColor.rgb = vec3(attenuation);
    #endif
    #ifdef DEBUG_BRIGHTNESS
        gl_FragColor.rgb = vec3(brightness);
    #endif
}
