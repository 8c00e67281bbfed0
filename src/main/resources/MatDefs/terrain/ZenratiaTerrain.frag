#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 g_AmbientLightColor;
uniform vec4 g_LightData[NB_LIGHTS];

#ifdef MATERIAL_COLORS
uniform vec4 m_Diffuse;
uniform vec4 m_Ambient;
#endif
#ifdef DIFFUSE_ATLAS
uniform sampler2D m_DiffuseAtlas;
#endif

varying vec3 worldPos;
varying vec3 viewPos;
varying vec3 normal;

void main() {
    vec4 diffuse = vec4(1.0);
    vec4 ambient = vec4(1.0);
    #ifdef MATERIAL_COLORS
    diffuse = m_Diffuse;
    ambient = m_Ambient;
    #endif
    #ifdef DIFFUSE_ATLAS
    diffuse.rgb *= texture2D(m_DiffuseAtlas, worldPos.xz / 16.0).rgb;
    #endif

    #ifdef CALCULATE_NORMALS
    vec3 n = normalize(cross(dFdx(viewPos), dFdy(viewPos)));
    if( dot(n, viewPos) > 0.0 ) n = -n;
    #else
    vec3 n = normalize(normal);
    #endif

    vec3 color = g_AmbientLightColor.rgb * ambient.rgb * diffuse.rgb;
    #ifndef IS_FLUID
    for( int i = 0; i < NB_LIGHTS; i += 3 ) {
        vec4 lightColor = g_LightData[i];
        vec4 lightDir = g_LightData[i + 1];
        // Directional lights only (type 0 in the colour's alpha); the direction is in view space
        if( lightColor.w == 0.0 ) {
            color += lightColor.rgb * diffuse.rgb * max(dot(n, -lightDir.xyz), 0.0);
        }
    }
    #else
    color = diffuse.rgb;
    #endif
    gl_FragColor = vec4(color, diffuse.a);
}
