/*
 * Small value for a cluster server, holding its id and its host's id.
 */
package com.veldevel.ocp.obops.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Server {

    private Long id;

    private Long hostId;
}
