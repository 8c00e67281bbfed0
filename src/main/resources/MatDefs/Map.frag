#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2D m_TerrainMap;
uniform sampler2D m_FluidMap;
uniform float m_AlphaDiscardThreshold;
uniform float m_GridSpacing;
uniform vec4 m_Color;

varying vec2 texCoord;

void main() {
    vec4 color = texture2D(m_TerrainMap, texCoord);
    vec4 fluid = texture2D(m_FluidMap, texCoord);
    color.rgb = mix(color.rgb, fluid.rgb, fluid.a);
    color.a = max(color.a, fluid.a);

    // Darker lines on the tile edges; the spacing is in texels of the 1024 wide map
    vec2 cell = fract((texCoord - 0.5) * 1024.0 / m_GridSpacing);
    vec2 edge = min(cell, 1.0 - cell);
    if( min(edge.x, edge.y) < 0.005 ) {
        color.rgb *= 0.75;
    }

    color *= m_Color;
    if( color.a < m_AlphaDiscardThreshold ) {
        discard;
    }
    gl_FragColor = color;
}
