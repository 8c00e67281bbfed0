#import "Common/ShaderLib/GLSLCompat.glsllib"

#ifdef DIFFUSEMAP
uniform sampler2D m_DiffuseMap;
#endif
#ifdef MATERIAL_COLORS
uniform vec4 m_Diffuse;
#endif
#ifdef LOCAL_LIGHTING
uniform vec4 m_LocalLighting;
#endif

varying vec2 texCoord;

void main() {
    vec4 color = vec4(1.0);
    #ifdef MATERIAL_COLORS
    color = m_Diffuse;
    #endif
    #ifdef DIFFUSEMAP
    // The texture lies over the material colour by its alpha, as clothing over the body.
    vec4 tex = texture2D(m_DiffuseMap, texCoord);
    color.rgb = mix(color.rgb, tex.rgb, tex.a);
    #endif
    #ifdef LOCAL_LIGHTING
    vec3 light = max(m_LocalLighting.rgb, vec3(m_LocalLighting.a));
    color.rgb *= max(light, vec3(0.1));
    #endif
    gl_FragColor = color;
}
