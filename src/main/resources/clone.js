// Clones the named snapshot of each share into a new share of the same project
try {
	var shares = ${0}, result = [];
	for (var i = 0; i < shares.length; i++) {
		var s = shares[i];
		run('cd / shares');
		set('pool', s.pool);
		run('select ' + s.project + ' select ' + s.share + ' snapshots select ' + ${1});
		run('clone ' + s.project + ' ' + ${2});
		run('commit');
		run('cd / shares select ' + s.project + ' select ' + ${2});
		result.push({pool: s.pool, project: s.project, share: ${2}, mountpoint: get('mountpoint')});
	}
	print(JSON.stringify({result: result}));
} catch (e) {
	print(JSON.stringify({error: {message: e.message}}));
}
